package com.fenvalio.android.maps;

import android.graphics.Point;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

/**
 * 控制地图。
 */

public class MapController
{
	/**
	 * 构造方法。
	 * @param mapView 与控制器相关联的MapView。
	 */
	
    public MapController( MapView mapView )
    {
        this.mapView = mapView;
    }

    /**
     * 移动地图中心到指定位置。
     * @param geoPoint 移动到这个新的中心。
     */
    public void animateTo( GeoPoint geoPoint )
    {
        mapView.animateTo( geoPoint, null, null );
    }

    /**
     * Moves to the new center gradually.
     * @param geoPoint move to this new center.
     * @param message A message to send to a message handler when the move is
     * complete. May be null.
     */
    public void animateTo( GeoPoint geoPoint, Message message )
    {
        mapView.animateTo( geoPoint, message, null );
    }

    /**
     * Moves to the new center gradually.
     * @param geoPoint move to this new center.
     * @param runnable A {@link Runnable} that will be executed on the UI 
     * thread. May be null.
     */
    public void animateTo( GeoPoint geoPoint, Runnable runnable )
    {
        mapView.animateTo( geoPoint, null, runnable );
    }

    /**
     * @param view 产生按键事件的视图。
     * @param keyCode 键值。
     * @param event 键的事件。
     * @return 当这个事件被处理时为真。
     */
    public boolean onKey( View view, int keyCode, KeyEvent event )
    {
        // Only key events coming from the map engine view are handled; anything else is left
        // unconsumed.
        if ( view != mapView.getMapEngine() && ( mapView.glEngine == null || view != mapView.glEngine.mTileView ) )
        {
            return false;
        }

        // Only ACTION_DOWN pans the map, so a key press and its release scroll once, not twice.
        if ( event.getAction() != KeyEvent.ACTION_DOWN )
        {
        	return false;
        }

        // Each D-pad press pans 50 pixels: negative y moves up and negative x moves left. Other
        // keys are reported as not consumed.
        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_DPAD_UP:
            	scrollBy( 0, -50 );
            	return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                scrollBy( 0, 50 );
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                scrollBy( -50, 0 );
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                scrollBy( 50, 0 );
                return true;
            default:
                return false;
        }
    }

    /**
     * 以指定的像素值移动地图。
     * @param x 在x方向上移动的数量。
     * @param y 在y方向上移动的数量。
     */
    public void scrollBy( int x, int y )
    {
        // A zero offset returns without calling setMapOffset.
        if ( x == 0 && y == 0 )
        {
            return;
        }

        mapView.setMapOffset( x, y );
    }

    /**
     * 设置新的中心。
     * @param geoPoint 设置到这个新的中心。
     */
    public void setCenter( GeoPoint geoPoint )
    {
        mapView.centerOn( geoPoint );
    }

    /**
     * 设置新的变焦级别。
     * @param level 设置到这个新的变焦级别。
     * @return 设置后的变焦级别。
     */
    public int setZoom( int level )
    {
    	mapView.setZoomLevel(level);
        // Returns the level read back from the view after setting it, not the argument passed in.
        return mapView.getZoomLevel();
    }

    
    /**
     * 停止动画。
     * 
     * @param stopMove 停止滚动。
     */	
    public void stopAnimation(boolean stopMove) {
    	if (mapView.glEngine != null) {
    		mapView.glEngine.mTileView.getController().stopAnimation(stopMove);
    		return;
    	}
    	mapView.getMapEngine().stopRecenter(stopMove);
    }
    
    /**
     * 停止平移。
     * 该方法与 setCenter(getMapCenter()) 相同。
     */
    public void stopPanning()
    {
        // Recentres on the current centre through setCenter.
        setCenter( mapView.getMapCenter() );
    }

    /**
     * 放大一级。
     * @return 如果增加了变焦级别为真。
     */
    public boolean zoomIn()
    {
        return mapView.zoomIn();
    }

    /**
     * 以固定点为中心放大一级。
     * @param x 固定点在MapView中的屏幕x坐标。
     * @param y 固定点在MapView中的屏幕y坐标。
     * @return 如果变焦级别增加了为真。
     */
    public boolean zoomInFixing( int x, int y )
    {
        // The screen point is handed to the view as the position kept fixed while zooming.
        Point point = new Point();
        point.x = x;
        point.y = y;
        return mapView.zoomInAt( point );
    }

    /**
     * 缩小一级。
     * @return 如果变焦级别减少了为真。
     */
    public boolean zoomOut()
    {
        return mapView.zoomOut();
    }

    /**
     * 以固定点为中心缩小一级。
     * @param x 固定点在MapView中的屏幕x坐标。
     * @param y 固定点在MapView中的屏幕y坐标。
     * @return 如果变焦级别减少了为真。
     */
    public boolean zoomOutFixing( int x, int y )
    {
        Point point = new Point();
        point.x = x;
        point.y = y;
        return mapView.zoomOutAt( point );
    }

    /**
     * 改变地图范围以适应指定的范围。
     * @param latSpanE6 新的纬度值范围。
     * @param lonSpanE6 新的经度值范围。
     */
    public void zoomToSpan( int latSpanE6, int lonSpanE6 )
    {
        mapView.zoomToSpan( latSpanE6, lonSpanE6 );
    }

    /**定义与控制器相关联的映射视图。*/
    private MapView mapView = null;
}
