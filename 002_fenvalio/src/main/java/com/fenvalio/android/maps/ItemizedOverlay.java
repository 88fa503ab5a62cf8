package com.fenvalio.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenvalio.android.maps.renderoption.DrawableOption;
import com.fenvalio.maps.Overlay.ItemsOverlayAdapter;
import com.fenvalio.maps.Overlay.ItemsOverlayList;
import com.fenvalio.maps.Texture.UtilTextureBase;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Items are cached in mItems by populate(). mList holds focus and drawing order and reads items
 * back through mAdapter.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay implements Overlay.Snappable  {
    
    public interface OnFocusChangeListener{
    	public void onFocusChanged(ItemizedOverlay<?> overlay, OverlayItem newFocus);
    }
	
	// 保存所有的 point
    private ArrayList<Item> mItems = null;
    private ItemsOverlayList mList = null;
    private OnFocusChangeListener mFocusListener = null;
    /**
     * The lock lets populate() swap the item list and draw() iterate over it without the two
     * overlapping.
     */
    private Object mLock ;
    private int mLastFocusID = -1;
    
    private ItemsOverlayAdapter mAdapter = new ItemsOverlayAdapter(){

		@Override
		public void onFocusChanged(int lastId,int id) {
			// The listener receives null when id is out of range. The previous focus is recorded
			// before the listener runs.
			Item item = getItem(id);
			mLastFocusID = lastId;
			if(mFocusListener != null)
				mFocusListener.onFocusChanged(ItemizedOverlay.this, item);
		}

		@Override
		public OverlayItem getItemObject(int id) {
			return getItem(id);
		}

		@Override
		public int getItemCount() {
			return size();
		}
    };
	
	public ItemizedOverlay(Drawable defaultMarker) {
	    mList = new ItemsOverlayList(mAdapter);
	    mLock = new Object();
	}
	
	public abstract int size();
    
    protected abstract Item createItem(int i);
    /**
     * 重新创建所有的point
     */
    protected void populate(){
    	// Items are built into a local list and then swapped in, so no caller sees a partly built
    	// list. mList is notified only after the swap.
    	synchronized (mLock) {
    		ArrayList<Item> arrItems = new ArrayList<Item>();
    		
    		Item overlay ;
    		int size = size();
    		for(int i=0;i<size;i++){
    			overlay = createItem(i);
    			arrItems.add(overlay);
    		}
    		mItems = new ArrayList<Item>(arrItems);
    		mList.notifyDataSetChanged();
		}
    }
    
    @Override
    public void onRemoved(){
    	super.onRemoved();
    }
    
    public void setOnFocusChangeListener(OnFocusChangeListener listener){
    	mFocusListener = listener;
    }
    
	public int getLonSpanE6(){
		return mList.getLonSpanE6();
	}
	
	public int getLatSpanE6(){
		return mList.getLatSpanE6();
	}
	
	public final int getLastFocusedIndex(){
		return mLastFocusID;
	}
	
    protected void setLastFocusedIndex(int lastFocusedIndex){
    	mLastFocusID = lastFocusedIndex;
    }
	
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
    	int id = mList.onSnapToItem(new Point(x,y), snapPoint, mapView);
		if(id != -1)
			return true;
		return false;
	}

	@Override
	public void draw(GL10 gl, MapView mapView, boolean shadow) {
    	synchronized (mLock) {
    		//设置选择项为最上面一层
    		int focusID = getFocusID();
    	    
    		//获取绘制顺序
    		int size = size();
    		// Unfocused items are drawn in sort order, and the focused item is drawn last so it
    		// sits on top. It is drawn only when focus drawing is on.
    		for(int i = 0 ; i < size ; i ++ ){
    			int index = mList.getSortIndex(i);
    			if(index != focusID){
    				drawItem(gl,mapView,index,shadow,0);
    			}
    		}
    		if(mList.getFocusable() && focusID!=-1){
    	    	//绘制选择项
    	    	drawItem(gl,mapView,focusID,shadow,3);
    	    }
		}
	}
	private void drawItem(GL10 gl, MapView mapView, int index, boolean shadow, int bitSet) {
		// The shadow pass draws nothing.
		if(shadow)
			return;
		OverlayItem item = mAdapter.getItemObject(index);
		if(item == null)
			return;
		GeoPoint geoPoint = item.getPoint();
		Drawable drawable = null;
		// Draw state 3 uses marker state 4. States 0 to 2 map directly, and any other value uses
		// 0.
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
			drawable = mAdapter.getItemObject(index).getMarker(4);
			break;
		default:
			drawable = mAdapter.getItemObject(index).getMarker(0);
			break;
		}
		DrawableOption option = new DrawableOption();
		MapViewRender render = mapView.getMapViewRender();
		render.drawDrawable(gl, option, drawable, geoPoint);
		
	}
	public GeoPoint getCenter() {
		return mList.getCenter();
	}
	
	protected int getIndexToDraw(int drawingOrder) {
		if(mList == null)
			return -1;
		return mList.getSortIndex(drawingOrder);
	}
	
	public final Item getItem(int i){
		// Out-of-range indexes give null, but calling this before the first populate() throws
		// because mItems is still null.
		if(i >= 0 && i < mItems.size())
			return mItems.get(i);
		return null;
	}
    
	@Override
    public boolean onTap(GeoPoint geoPoint, MapView mapView){
    	// The view is only redrawn when the tap changed the focus.
    	Projection pro = mapView.getProjection();
    	Point point = pro.toPixels(geoPoint, null);
    	int oldID = mList.getFocusID();
    	boolean b = mList.onTap(point, mapView);
    	int focusID = mList.getFocusID();
    	onTap(focusID);
    	if(oldID != focusID)
    		mapView.invalidate();
    	return b;
    }
    
    /**
     * The tap is never reported as consumed.
     */
    protected boolean onTap(int index){
    	if(index != mList.getFocusID())
    	    setFocus(getItem(index));   	
    	return false;
    }
    
    public void setDrawFocusedItem(boolean drawFocusedItem){
    	mList.setFocusable(drawFocusedItem);
    }
    
    public Item getFocus(){
    	int i = mList.getFocusID();
    	return getItem(i);
    }
    
    public int getFocusID(){
    	return mList.getFocusID();
    }
    
    public void showFocusAlways(boolean b){
    	mList.showFocusAlways(b);
    }
    
    public void setFocus(Item item){
    	int nId = -1;
    	if(item != null)
    	    nId = mList.getItemID(item);
    	mList.setFocusID(nId);
    }
    
    public void setFocusID(int nId){
    	mList.setFocusID(nId);
    }
    
    public final Item nextFocus(boolean forwards){
    	// Focus does not wrap: null is returned past either end or when there are no items. With
    	// no current or last focus, the first item is returned. Focus itself is not changed.
    	int size = size();
    	if(size==0)
    		return null;
    	int focusID = mList.getFocusID();
    	if(focusID == -1 && mLastFocusID == -1)
    		return getItem(0);
    	int curFocus = focusID != -1? focusID : mLastFocusID;
    	if(forwards){
        	if(curFocus == size-1)
        		return null;
        	else
        		return getItem(curFocus+1);
    	}else{
        	if(curFocus == 0)
        		return null;
        	else
        		return getItem(curFocus-1);    			
    	}
    }
	
    public static Drawable boundCenter(Drawable balloon) {
		if(balloon==null)
			return null;
    	return boundEdit(balloon, UtilTextureBase.BoundType.BOUND_TYPE_CENTER);
    }
    
    public static Drawable boundCenterBottom(Drawable balloon) {
		if(balloon==null)
			return null;
    	return boundEdit(balloon, UtilTextureBase.BoundType.BOUND_TYPE_BOTTOM_CENTER);
    }
    
	private static Drawable boundEdit(Drawable drawable, UtilTextureBase.BoundType type){
		// The same drawable is changed in place and returned. Empty bounds are first set to the
		// intrinsic size. For a 40×60 image, the centre type gives (-20,-30,20,30) and the
		// bottom-centre type gives (-20,-60,20,0), anchoring it at the bottom middle.
		if(drawable == null || type == UtilTextureBase.BoundType.BOUND_TYPE_INIT)
			return null;
		int x = 0, y1 = 0, y2 = 0;
		Rect rect1 = drawable.getBounds();
		if(rect1.height() == 0 || rect1.width() == 0)
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		rect1 = drawable.getBounds();
		x = rect1.width() / 2;
		y1 = -rect1.height();
		if(type == UtilTextureBase.BoundType.BOUND_TYPE_CENTER){
			y1/=2;
			y2 = rect1.height()/2;
		}
		drawable.setBounds(-x, y1, x, y2);		
		return drawable;
	}

}
