/*
 * Keeps a sorted snapshot of the items a subclass supplies, and draws, hit-tests and focuses them
 * on a map. populate() rebuilds the snapshot through SortedItems, which calls createItem for every
 * index below size() and orders the indices from north to south, then from west to east. Both draw
 * methods walk that order and draw the focused item last, so it sits on top. Taps are tested from
 * the topmost item down, and a hit moves the focus through setFocus, which updates focusedIndex
 * and lastFocusedIndex and notifies the listener. Until populate() first runs, indexer is null,
 * and mLock keeps a rebuild from overlapping the OpenGL draw.
 */
package com.fenvalio.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fenvalio.android.maps.renderoption.DrawableOption;
import com.fenvalio.android.tile.DrawableSkewer;
import com.fenvalio.maps.Overlay.ItemsOverlayAdapter;
import com.fenvalio.maps.Overlay.ItemsOverlayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

/**
 * 类似于安卓Maps API的ItemizedOverlay类的一个类。<br>
 * @hide
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> 
	extends Overlay implements Overlay.Snappable 
{
	/**
	 * Scans items in creation order, not draw order, and stops at the first hit. Because of the
	 * break, pt still holds that item's screen position when it is copied into snapPoint.
	 */
	@Override	
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) 
	{
		int u = -1;
		Point pt = new Point();
		for (int i = 0; i < indexer.size2(); i++) 
		{
			OverlayItem item = indexer.getItem2(i);
			pt = mapView.getProjection().toPixels(item.getPoint(), null);
			Drawable marker = item.marker;
			if (marker == null) 
			{
				marker = defaultMarker;
			}
			// Subtracting the item's pixel position puts the offset in the marker's own frame,
			// where boundCenter or boundCenterBottom placed the anchor at (0,0).
			if (hitTest(item, marker, x - pt.x, y - pt.y)) 
			{
				u = i;
				break;
			}
		}
		if (u == -1) 
		{
	        return false;
	    } 
		else 
		{
	        snapPoint.x = pt.x;
	        snapPoint.y = pt.y;
	        return true;
	    }
	}
	
    /**
     * 边界类型。
     */
	enum BoundType {
		/**
		 * applyBounds returns null for this value instead of changing any bounds.
		 */
		BOUND_TYPE_INIT,
		BOUND_TYPE_CENTER,
		BOUND_TYPE_BOTTOM_CENTER
    };
    
	/**
	 * 用于索引类。
	 */
	class SortedItems implements Comparator
    {
        /**
         * Takes a snapshot by creating one item per index from 0 to size()-1, with sortedIndices
         * starting as 0..n-1. For latitudes 10, 30 and 20 (E6 units), sorting turns [0,1,2] into
         * [1,2,0].
         */
        public SortedItems()
        {
            int size = size();

            sortedIndices = new ArrayList<Integer>( size ); // 已排序的索引
            items = new ArrayList<Item>( size );// 排序项列表

            for ( int indice = 0; indice < size; ++indice )
            {
                sortedIndices.add( indice );
                Item item = createItem( indice );
                items.add( item );
            }

            // Collections.sort is stable, so items at identical points keep their creation order.
            Collections.sort( sortedIndices, this );
        }

        /**
         * 对两个索引进行排序 compare() 调用此方法。
         * 按纬度从北到南、纬度相同时按经度从西到东排序。
         * @param i1 第一个索引
         * @param i2 第二个索引
         * @return 比较结果
         */
        public int compareItems( Integer i1, Integer i2 )
        {
        	GeoPoint p1 = items.get(i1).getPoint();
        	GeoPoint p2 = items.get(i2).getPoint();
        	
        	// A higher latitude sorts first. For 40000000 against 30000000 this returns -1, which
        	// puts the northern item earlier in draw order.
        	if (p1.getLatitudeE6() > p2.getLatitudeE6()) {
        		return -1;
        	}
        	else if (p1.getLatitudeE6() < p2.getLatitudeE6()) {
        		return 1;
        	}
        	else {
        		if (p1.getLongitudeE6() < p2.getLongitudeE6()) {
        			return -1;
        		}
            	else if (p1.getLongitudeE6() == p2.getLongitudeE6()) {
            		return 0;
            	}
            	else {
            		return 1;
            	}
        	}
            
        }

        /**
         * Returns the spread between the largest and smallest coordinate. Latitudes 10000000 and
         * 30000000 give 20000000. An empty snapshot gives 0, and a single item also gives 0.
         */
        public int span( boolean latitude )
        {
            if ( items.size() == 0 )
            {
                return 0;
            }

            int minValue = Integer.MAX_VALUE;
            int maxValue = Integer.MIN_VALUE;
            for ( OverlayItem item : items )
            {
                GeoPoint p = item.getPoint();
                int value = latitude ? p.getLatitudeE6() : p.getLongitudeE6();
                if ( value < minValue )
                {
                    minValue = value;
                }
                if ( value > maxValue )
                {
                    maxValue = value;
                }
            }
            return maxValue - minValue;
        }

        /**
         * Maps a draw position to an item index. The position must be below size2(), or ArrayList
         * throws.
         */
        public int indexAt( int position )
        {
            return sortedIndices.get( position );
        }

        public Item getItem2( int u )
        {
            return items.get( u );
        }

        /**
         * Compares with equals and returns the first match, so equal items resolve to the lowest
         * index.
         */
        public int indexOf( Item k )
        {
            if ( k == null || items.size() == 0 )
            {
                return -1;
            }
            int u = -1;
            for ( int i = 0; i < items.size(); i++ )
            {
                if ( k.equals( items.get( i ) ) )
                {
                    u = i;
                    break;
                }
            }

            return u;
        }
        
        /**
         * Walks sortedIndices from the end because later positions are drawn on top. The first
         * item hit is therefore the one the user sees.
         */
        public boolean handleTap( GeoPoint p, MapView mapView )
        {
            /*
             *根据顺序从上到下确定哪个索引被点击。
             */
            int u = -1;
            Item item = null;
            Projection proj = mapView.getProjection();
            Point pt = proj.toPixels( p, null );
            for ( int indice = sortedIndices.size() - 1; indice >= 0; indice-- )
            {
                item = items.get( sortedIndices.get( indice ) );

                Drawable marker = item.marker;
                if ( marker == null )
                {
                    marker = defaultMarker;
                }

                Point relative = relativePixels( item, pt, proj );

                if ( hitTest( item, marker, relative.x, relative.y ) )
                {
                    u = indice;
                    break;
                }
            }

            // u records only whether there was a hit. The index passed to onTap is looked up again
            // with items.indexOf, which matches by equals.
            boolean handled = false;
            if ( u != -1 )
            {
                // onTap(int) runs before setFocus. Its default already focuses the item, so the
                // setFocus that follows returns early on an equal index. handleTap returns
                // whatever onTap returns.
                handled = ItemizedOverlay.this.onTap( items.indexOf( item ) );
                ItemizedOverlay.this.setFocus( item );
            }
            else if ( !mList.getFocusAlways() )
            {

                // A tap that hits no item clears the focus, unless showFocusAlways(true).
                ItemizedOverlay.this.setFocus( null );
            }

            return handled;
        }

        /**
         * 返回屏幕像素p，但是相对于与给定项目相关联的可绘制对象的边界。
         * @param item 应该绘制相关内容的项目。相对的象素坐标
         * @param p 原始项目的屏幕像素。键入一个绝对的象素坐标。
         * @param proj 当前用于转换像素和纬度/经度的投影。
         * @return 坐标系跟项目相关联。
         */
        private Point relativePixels( Item item, Point p, Projection proj )
        {
            // A tap at (120,300) on an item projected to (100,280) gives (20,20).
            Point self = proj.toPixels( item.getPoint(), null );
            return new Point( p.x - self.x, p.y - self.y );
        }

        protected int size2()
        {
            return items.size();
        }
        
        /**
         * Comparator is raw here, so both arguments must be the Integer indices held in
         * sortedIndices.
         */
        public int compare(Object that, Object other) {
        	return compareItems((Integer)that, (Integer)other);
        }
        
        /**
         * Holds positions in draw order. Each value is an index into items.
         */
        private ArrayList<Integer>		sortedIndices = null;	// 已排序的INDEX
        /**
         * Holds items in creation order, so an item's position here is the index used by getItem,
         * focusedIndex and onTap.
         */
        private ArrayList<Item> 		items = null;			// 用于排序的ITEM列表
    }
	
    /**
     * Interface definition for a callback to be invoked when an item changes
     * focus state.
     * @see #setOnFocusChangeListener(OnFocusChangeListener)
     */
    public interface OnFocusChangeListener
    {
        /**
         * This method is invoked when the focus changes.
         * The item argument can be null.
         * @param overlay the ItemizedOverlay whose item changed focus.
         * @param item the item that has the new focus or null for no focus.
         */
        public void onFocusChanged( ItemizedOverlay<?> overlay, OverlayItem item );
    }

    /**
     * 构造方法。
     * @param defaultMarker 返回覆盖的默认标记项。
     */
    public ItemizedOverlay( Drawable defaultMarker )
    {
        // Instance field initializers, including mAdapter and then mList, run before this body, so
        // mList already exists here.
        super();
        mList.showFocusAlways( false );
     
        // With a null default marker, both shadows stay null.
        if (defaultMarker != null) 
		{
			this.defaultMarker = defaultMarker;
			// The marker's state is saved so it can be switched to build the normal and focused
			// shadows, then restored at the end.
			int[] states = this.defaultMarker.getState();
			// Selects the plain state so getCurrent() yields the unfocused image for the normal
			// shadow.
			OverlayItem.setState(this.defaultMarker, 0);
			
			//普通阴影
			normalShadow = new DrawableSkewer(this.defaultMarker.getCurrent(), -0.9f, 0.5f).getDrawable();
			DrawableSkewer.alignSkewed(normalShadow, this.defaultMarker.getCurrent(), -0.9f, 0.5f);
			
			//焦点阴影
			OverlayItem.setState(this.defaultMarker, OverlayItem.ITEM_STATE_FOCUSED_MASK);
			// The same skew factors are used for both shadows. Only the source state differs.
			focusedShadow = new DrawableSkewer(this.defaultMarker.getCurrent(), -0.9f, 0.5f).getDrawable();
			DrawableSkewer.alignSkewed(focusedShadow, this.defaultMarker.getCurrent(), -0.9f, 0.5f);
			
			// Puts back the state saved above, so building the shadows leaves the marker as the
			// caller gave it.
			this.defaultMarker.setState(states);
		}
    }

    /**
     * 设置图像的边界，使其中心位于(0,0)。
     * @param d 要设置边界的可绘制对象。
     * @return 设置好边界的图像
     * @see #boundCenterBottom(Drawable)
     */
	protected static Drawable boundCenter(Drawable d) 
	{
		if (d == null) 
		{
			return null;
		}
		return applyBounds(d, BoundType.BOUND_TYPE_CENTER);
	}
    
	/**
	 * 设置图像的边界，使其底边中点位于(0,0)。
	 * @param d 要设置边界的可绘制对象。
	 * @return 设置好边界的图像
	 * @see #boundCenter(Drawable)
	 */
	protected static Drawable boundCenterBottom(Drawable d) 
	{
		if (d == null) 
		{
			return null;
		}
		return applyBounds(d, BoundType.BOUND_TYPE_BOTTOM_CENTER);
	}

	/*
	 * 应用于绑定类型。
	 * @param d 可绘制对象要绑定到。
	 * @param type 绑定时采取的绑定类型。
	 * @return 附加图像
	 */
	private static Drawable applyBounds(Drawable d, BoundType type) 
	{
		// Mutates and returns the same drawable. Empty bounds are first replaced with the
		// intrinsic size.
		if ((d == null) || (type == BoundType.BOUND_TYPE_INIT)) 
		{
			return null;
		}
		int dx = 0, dy = 0, bottom = 0;
		Rect bounds = d.getBounds();
		if ((bounds.height() == 0) || (bounds.width() == 0)) 
		{
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		bounds = d.getBounds();
		// For a 20x30 drawable, dx is 10 and dy is -30. Bottom-center bounds become
		// (-10,-30,10,0), and center bounds become (-10,-15,10,15). Integer division drops the odd
		// pixel, so width 21 yields width 20.
		dx = bounds.width() / 2;
		dy = -bounds.height();
		if (type == BoundType.BOUND_TYPE_CENTER) 
		{
			dy /= 2;
			bottom = bounds.height() / 2;
		}
		d.setBounds(-dx, dy, dx, bottom);
		
		return d;
	}
    
    /**
     * 必须获取OverlayItem给一个指数。这是一个抽象的填充方法。
     */
	protected abstract Item createItem( int i );

	/**
	 * Draws in sort order, northern items first, so southern ones overlap them. The loop count
	 * comes from size(), not from the snapshot.
	 */
	@Override
	public void draw( Canvas canvas, MapView mapView, boolean shadow )
	{
        for ( int index = 0; index < size(); index++ )
        {
            // 焦点项在最后单独绘制
            if ( getIndexToDraw( index ) != focusedIndex )
            {
                Item item = indexer.getItem2( indexer.indexAt( index ) );
                Point pt = mapView.getProjection().toPixels( item.getPoint(), null );
                
                // The projected x is shifted by the view's left edge before it is compared with
                // the right edge. Only items whose shifted x lies past that edge are skipped.
                // Nothing is culled on the left, top or bottom.
                int left = mapView.getLeft();
                int top = mapView.getTop();
                int r = mapView.getRight();
                
                pt.x = pt.x + left;
                pt.y = pt.y + top;
                
                if (pt.x <= r) 
                {
                	drawMarker( canvas, mapView, item, shadow, 0 );
                }
            }
        }

        /*
         * 最后绘制焦点项，保证它不被其他项覆盖。
         */
        if ( drawFocusedItem && focusedIndex != -1 )
        {
            // The focused item is drawn with the focused state mask, so its marker can differ from
            // the normal one.
            drawMarker( canvas, mapView, indexer.getItem2( focusedIndex ), shadow, OverlayItem.ITEM_STATE_FOCUSED_MASK );
        }
	}

	/**
	 * In the shadow pass this draws the skewed shadow, and otherwise the marker. The focused
	 * shadow is used only when the focused bit is set and that shadow was built.
	 */
	private void drawMarker( Canvas canvas, MapView mapView, OverlayItem item, boolean shadow, int state )
	{
        Drawable marker = item.getMarker( state );

        if ( marker == null && defaultMarker == null )
        {
            return;
        }

        if ( marker == null )
        {
            marker = defaultMarker;
        }
        
        Drawable shadowDrawable = normalShadow;
        if (((state & OverlayItem.ITEM_STATE_FOCUSED_MASK) != 0) && (focusedShadow != null)) 
		{
        	shadowDrawable = focusedShadow;
		}

        Point pt = mapView.getProjection().toPixels( item.getPoint(), null );
        if ( shadow )
        {
            Overlay.drawAt( canvas, shadowDrawable, pt.x, pt.y, false );
        }
        else
        {
            Overlay.drawAt( canvas, marker, pt.x, pt.y, false );
        }
	}

	/**
	 * 返回第一个项目的位置，因为这些项目按纬度排序。
	 * @return 对应的项目
	 */
	public GeoPoint getCenter() 
	{
		// Position 0 is the northernmost item, or the westernmost among ties. The snapshot must be
		// non-empty.
		int index = getIndexToDraw( 0 );
		OverlayItem itemcenter =indexer.items.get(index);
		return itemcenter.getPoint();
	}

    /**
     * 返回当前获得焦点的项目，没有时返回null。
     * @return 返回所选项。
     */
	public Item getFocus()
    {
        // focusedIndex indexes items in creation order, not draw position.
        if ( focusedIndex < 0 )
        {
            return null;
        }
        return this.indexer.items.get( focusedIndex );
    }

	/**
	 * 将绘制顺序中的位置转换为项目的索引。
	 * @param position 应该绘制哪个项目（第一个项目是0）。
	 * @return 返回项目的索引。
	 */
	protected int getIndexToDraw( int position ) 
	{
		return indexer.indexAt( position );
	}

	/**
	 * 获取指定索引的项目。
	 * @param i 项目的索引。
	 * @return 对应的项目。
	 */
	public final Item getItem( int i ) 
	{
		return this.indexer.items.get(i);
	}

    /**
     * 返回上一次获得焦点的项目的索引。
     * @return 返回上次对应所选项目的索引。
     */
    public final int getLastFocusedIndex()
    {
        return lastFocusedIndex;
    }

    /**
     * 所有项目从最北到最南的范围 (以百万分之一度)。
     * @return 返回最北到最南的范围
     */
	public int getLatSpanE6()
	{
        // For example, items at latitudes 10000000 and 30000000 report a span of 20000000.
        return indexer.span( true );
	}

	/**
     * 所有项目从最东到最西的范围 (以百万分之一度)。
	 * @return 返回最东到最西的范围
	 */
	public int getLonSpanE6()
	{
		return indexer.span( false );
	}

	/**
	 * 测试相对于项目位置的像素(x, y)是否落在可绘制对象的边界内（四周各放宽5像素）。
	 * @param f 我们正在测试的项目。
	 * @param marker 表示该项目的可绘制对象。
	 * @param x 相对于项目位置的x像素。
	 * @param y 相对于项目位置的y像素。
	 * @return 命中时为真。
	 */
	protected boolean hitTest( OverlayItem f, Drawable marker, int x, int y )
	{
        // Widens the rectangle by 5 px on each side, tests, then undoes the widening. getBounds
        // can return the drawable's own Rect, and leaving it widened would change later drawing
        // and hit tests. Bounds (-10,-30,10,0) tested at (-13,2) become (-15,-35,15,5) and hit.
        Rect r = marker.getBounds();
        r.left = r.left - 5;
        r.top = r.top - 5;
        r.right = r.right + 5;
        r.bottom = r.bottom + 5;

        boolean bHit = r.contains( x, y );

        r.left = r.left + 5;
        r.top = r.top + 5;
        r.right = r.right - 5;
        r.bottom = r.bottom - 5;

        return bHit;
	}

	/**
	 * 返回下一个应获得焦点的项目。
	 * @param forward 为真时取下一项，否则取上一项。
	 * @return 返回下一个要选的项目。
	 */
	public final Item nextFocus( boolean forward )
    {
        // Steps through creation order, not draw order, and does not change the focus itself. With
        // three items and item 2 focused, forward returns null. With no current or past focus, it
        // returns item 0 in either direction.
        if ( indexer.size2() == 0 )
        {
            return null;
        }
        if ( focusedIndex == -1 && lastFocusedIndex == -1 )
        {
            return indexer.getItem2( 0 );
        }

        int now;
        if ( focusedIndex != -1 )
        {
            now = focusedIndex;
        }
        else
        {

            // With no current focus, stepping resumes from the last focused index, which
            // setFocus(null) leaves in place.
            now = lastFocusedIndex;
        }

        if ( forward )
        {
            if ( now == indexer.size2() - 1 )
            {
                return null;
            }
            return indexer.getItem2( now + 1 );
        }
        else
        {
            if ( now == 0 )
            {
                return null;
            }
            return indexer.getItem2( now - 1 );
        }
    }

	/**
	 * The key, touch and trackball handlers below all return false, so they report these events as
	 * unhandled.
	 */
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event, MapView mapView ) 
	{
		return false;
	}

    /**
     * Before the first populate() there is no snapshot, so taps are reported as unhandled.
     */
    @Override
    public boolean onTap( GeoPoint p, MapView mapView )
    {
        if ( indexer != null )
        {
            return indexer.handleTap( p, mapView );
        }
        else
        {
        	return false;
        }
    }

    /**
     * 点击命中某个项目时调用，默认将该项目设为焦点。
     * @param index 点击项目的索引。
     * @return 事件是否已处理。
     * @see #onTap(GeoPoint p, MapView mapView)
     */
	protected boolean onTap( int index ) 
	{
        // By default this moves the focus to the tapped item but still returns false, so the tap
        // is reported as not handled.
        if ( index != focusedIndex )
        {
            Item item = getItem( index );
            setFocus( item );
        }

        return false;
	}

	@Override
	public boolean onTouchEvent( MotionEvent e, MapView mapView) 
	{
		return false;
	}

	@Override
	public boolean onTrackballEvent( MotionEvent e, MapView mapView )
	{
		return false;
	}

	/**
	 * 重新创建并排序所有项目。添加或改变项目后应调用此方法。
	 */
	protected void populate()
    {
        // Rebuilds the sorted snapshot. focusedIndex and lastFocusedIndex are kept and now refer
        // to the same index in the new list. The lock keeps the OpenGL draw off a half-built list.
        // An index past the end of a shorter new list is dropped (-1).
        synchronized ( mLock )
        {
            indexer = null;
            indexer = new SortedItems();
            if ( focusedIndex >= indexer.size2() )
            {
                focusedIndex = -1;
            }
            if ( lastFocusedIndex >= indexer.size2() )
            {
                lastFocusedIndex = -1;
            }
            mList.notifyDataSetChanged();
        }
    }

    /**
     * 控制焦点是否应该绘制。
     * @param b 焦点应该利用。
     */
    public void setDrawFocusedItem( boolean b )
    {
        // When false, the focused item is not drawn at all, because both draw loops skip it and
        // the final focused draw is skipped too.
        this.drawFocusedItem = b;
    }

    /**
     * 设置当前焦点项目。传递NULL清除当前选择。
     * @param item 选择的Item.
     */
    public void setFocus( Item item )
    {
        // An item not in the snapshot gives u = -1, so focus is cleared without a listener call.
        int u = -1;
        if ( item != null )
        {
            u = indexer.indexOf( item );
        }

        if ( focusedIndex == u )
        {
            return;
        }

        // When clearing, the listener runs before focusedIndex is reset, so getFocus() inside the
        // callback still returns the old item.
        if ( item == null && focusedIndex != -1 )
        {
            if ( focusListener != null )
            {
                focusListener.onFocusChanged( this, item );
            }
            focusedIndex = -1;
        }
        else if ( item == null )
        {
            return;
        }
        else
        {
            // lastFocusedIndex changes only when a real item gains focus, and the listener is
            // called after both indices are updated.
            focusedIndex = u;
            if ( focusedIndex != -1)
            {
                setLastFocusedIndex( u );
            	if ( focusListener != null )
            	{
            		focusListener.onFocusChanged( this, item );
            	}
            }
        }
    }

    /**
     * 设置上一次获得焦点的项目的索引。
     * @param currentIndex 上一次获得焦点的项目的索引。
     */
    protected void setLastFocusedIndex( int currentIndex )
    {
        this.lastFocusedIndex = currentIndex;
    }

    /**
     * @param l 设置选择焦点事件侦听器。
     */
    public void setOnFocusChangeListener( OnFocusChangeListener l )
    {
        this.focusListener = l;
    }

    /**
     * 返回项目的数量。
     * @return Item的数量。
     */
    public abstract int size();

	@Override
	public void draw(GL10 gl, MapView mapView, boolean shadow) {
    	// Holds mLock so populate() cannot replace the snapshot mid-frame. The focused item is
    	// skipped in the loop and drawn last with state 3.
    	synchronized (mLock) {
    		//设置选择项为最上面一层
    		int focusID = getFocusID();
    	    
    		//获取绘制顺序
    		int size = size();
    		for(int i = 0 ; i < size ; i ++ ){
    			int index = mList.getSortIndex(i);
    			if(index != focusID){
    				drawItem(gl,mapView,index,shadow,0);
    			}
    		}
    		if(drawFocusedItem && focusID!=-1){
    	    	//绘制选择项
    	    	drawItem(gl,mapView,focusID,shadow,3);
    	    }
		}
	}
	private void drawItem(GL10 gl, MapView mapView, int index, boolean shadow, int bitSet) {
		// The OpenGL path draws nothing in the shadow pass.
		if(shadow)
			return;
		// The adapter returns null for ids outside the snapshot, so those positions are silently
		// skipped.
		OverlayItem item = mAdapter.getItemObject(index);
		if(item == null)
			return;
		GeoPoint geoPoint = item.getPoint();
		Drawable drawable = null;
		// Draw state 3 uses marker state 4. States 0 to 2 map directly, and any other value uses
		// 0. An item without its own marker draws the default marker.
		switch (bitSet) {
		case 0:
			drawable = mAdapter.getItemObject(index).getMarker(0);
			break;
		case 1:
			drawable = mAdapter.getItemObject(index).getMarker(1);
			break;
		case 2:
			drawable = mAdapter.getItemObject(index).getMarker(2);
			break;
		case 3:
			//focused
			drawable = mAdapter.getItemObject(index).getMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
			break;
		default:
			drawable = mAdapter.getItemObject(index).getMarker(0);
			break;
		}
		if(drawable == null)
			drawable = defaultMarker;
		// The drawable is rendered at the item's geographic point with a fresh default option.
		DrawableOption option = new DrawableOption();
		MapViewRender render = mapView.getMapViewRender();
		render.drawDrawable(gl, option, drawable, geoPoint);
		
	}

    /**
     * Returns a creation-order item index, or -1 when nothing is focused.
     */
    public int getFocusID(){
    	return focusedIndex;
    }
    
    public void showFocusAlways(boolean b){
    	mList.showFocusAlways(b);
    }
    
    /**
     * Routes through the adapter to setFocus. An id outside the snapshot maps to null, which
     * clears the focus.
     */
    public void setFocusID(int nId){
    	mAdapter.onFocusChanged(focusedIndex, nId);
    }

    /**
     * Gives the OpenGL draw its items in sort order; focus set by id reaches setFocus here.
     */
    private ItemsOverlayAdapter mAdapter = new ItemsOverlayAdapter(){

		@Override
		public void onFocusChanged(int lastId,int id) {
			// lastId is ignored. The item is resolved from id alone.
			setFocus((Item) getItemObject(id));
		}

		@Override
		public OverlayItem getItemObject(int id) {
			return (id >= 0 && id < getItemCount()) ? getItem(id) : null;
		}

		@Override
		public int getItemCount() {
			// Reports 0 before the first populate(), so id lookups fail softly instead of reaching
			// a null snapshot.
			return indexer == null ? 0 : indexer.size2();
		}
    };
    /**
     * Declared after mAdapter, so the adapter already exists when it is passed in.
     */
    private ItemsOverlayList mList = new ItemsOverlayList(mAdapter);
    /**
     * Shared between populate() and draw(GL10) to serialize snapshot rebuilds with OpenGL drawing.
     */
    private Object mLock = new Object();

    private ItemizedOverlay<Item>.SortedItems		indexer = null;
	private Drawable 								defaultMarker = null;
    private Drawable 								normalShadow = null;
    private Drawable 								focusedShadow = null;
    /**
     * An index into the snapshot's items in creation order, or -1 for no focus.
     */
    private int 									focusedIndex = -1;
    /**
     * Survives clearing the focus, which lets nextFocus resume from it.
     */
    private int 									lastFocusedIndex = -1;
    private boolean 								drawFocusedItem = true;
    private OnFocusChangeListener 					focusListener = null;
}
