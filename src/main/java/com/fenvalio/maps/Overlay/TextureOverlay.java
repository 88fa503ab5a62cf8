/*
 * Base overlay that draws one texture at a fixed screen centre with an optional rotation and
 * hit-tests taps and long presses against it. Subclasses choose which texture is used by
 * overriding getTexture. Drawing, sizing, offset and hit tests all go through that method rather
 * than the field. Behaviour switches live in one bit mask: taps are on from construction, while
 * long press, drag and rotation stay off until set.
 */
package com.fenvalio.maps.Overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.Projection;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureDrawable;

import javax.microedition.khronos.opengles.GL10;

public class TextureOverlay extends Overlay {
	protected UtilTextureDrawable mDrawable = null; // 绘制对象
	protected Point mCenterPoint; // 中心点
	protected float mRotate; // 旋转角

	private int MASK_TAP_FLAG = 0x1;
	private int MASK_LONGPRESS_FLAG = 0x1 << 1;
	private int MASK_DRAG_FLAG = 0x1 << 2;
	private int MASK_ROTATE_FLAG = 0x1 << 3;
	/**
	 * Bit set of the four MASK_ flags; setRotate and subclasses can turn rotation on, which
	 * changes how taps are tested.
	 */
	private int mFlags = 0;

	public TextureOverlay() {
		super();
		mCenterPoint = new Point();
		mFlags = MASK_TAP_FLAG;
	}

	/**
	 * 设置默认绘制对象
	 * 
	 * @param context
	 *            上下文
	 * @param drawable
	 *            Drawable资源
	 * @param boundType
	 *            指定的图标对齐方式
	 */
	public void setTexture(Context context, Drawable drawable,UtilTextureBase.BoundType boundType) {
		// The previous texture is released before it is replaced.
		onReleaseDrawable();
		mDrawable = new UtilTextureDrawable(context, drawable, boundType);
	}

	/**
	 * 设置默认绘制对象
	 * 
	 * @param context
	 *            上下文
	 * @param strpath
	 *            Assets路径
	 * @param boundType
	 *            指定的图标对齐方式
	 */
	public void setTexture(Context context, String strpath, UtilTextureBase.BoundType boundType) {
		onReleaseDrawable();
		mDrawable = new UtilTextureDrawable(context, strpath, boundType);
	}

	/**
	 * 设置默认绘制对象
	 * 
	 * @param context
	 *            上下文
	 * @param iResID
	 *            资源id
	 * @param boundType
	 *            指定的图标对齐方式
	 */
	public void setTexture(Context context, int iResID, UtilTextureBase.BoundType boundType) {
		onReleaseDrawable();
		mDrawable = new UtilTextureDrawable(context, iResID, boundType);
	}

	/**
	 * 设置图片调整偏移量
	 * 
	 * @param iX
	 *            x调整
	 * @param iY
	 *            y调整
	 */
	public void setOffset(int iX, int iY) {
		// Applied to whatever getTexture returns, so a subclass that swaps textures adjusts only
		// the current one.
		UtilTextureDrawable drawable = getTexture();
		if (drawable != null) {
			drawable.setOffset(iX, iY);
		}
	}

	/**
	 * 调整点击范围
	 * 
	 * @param left
	 *            X左边偏移像素值
	 * @param top
	 *            Y顶边偏移像素值
	 * @param right
	 *            X右边偏移像素值
	 * @param bottom
	 *            Y底边偏移像素值
	 */
	public void setDeflat(int left, int top, int right, int bottom) {
		UtilTextureDrawable drawable = getTexture();
		if (drawable != null) {
			drawable.setDeflat(left, top, right, bottom);
		}
	}

	private void onReleaseDrawable() {
		if (mDrawable != null) {
			mDrawable.Release();
			mDrawable = null;
		}
	}

	/**
	 * 销毁叠加物，重载以释放资源
	 */
	@Override
	public void onRemoved() {
		if (mDrawable != null) {
			mDrawable.Release();
		}
		super.onRemoved();
	}

	/**
	 * 绘制屏幕
	 */
	public void draw(GL10 gl, MapView mapView, boolean shadow) {
		if (shadow) // 如果是阴影图片不绘制
			return;
		UtilTextureDrawable drawable = getTexture();
		if (drawable == null) {
			return;
		}
		// By default the position is the stored centre, not a map coordinate, so the texture stays
		// put while the map moves.
		Point pt = getCenterPoint(mapView);
		drawable.DrawTexture(gl, pt, mRotate);
	}

	private final boolean isTap(Point pt, MapView mapView) {
		// 只处理点击事件
		UtilTextureDrawable drawable = getTexture();
		if (drawable == null) {
			return false;
		}
		Point center = getCenterPoint(mapView);
		if (center != null) {
			// With rotation on, the tap area is a square whose side is the larger texture
			// dimension, centred on the centre point with inclusive edges, so any rotation of the
			// image stays inside it; e.g. a 40x30 texture at (100,100) accepts x and y from 80 to
			// 120.
			if (isRotateEnable()) {
				// 可旋转时按外接正方形判断
				Point p = new Point();
				int edge = drawable.getWidth() > drawable.getHeight() ? drawable
						.getWidth() : drawable.getHeight();
				p.x = center.x - edge / 2;
				p.y = center.y - edge / 2;
				if (pt.x >= p.x && pt.y >= p.y && pt.x <= p.x + edge
						&& pt.y <= p.y + edge) {
					return true;
				}
			} else {
				// Without rotation, the texture's own hit test decides, given the centre and the
				// tapped pixel.
				if (drawable != null && drawable.isTap(center, pt)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		// The tapped geographic point is projected back to pixels so it can be compared with the
		// screen-space centre.
		Point pt = projection.toPixels(p, null);
		if (isTapEnable() && isTap(pt, mapView))
			return true;
		else
			return false;
	}

	public boolean onLongPress(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point pt = projection.toPixels(p, null);

		// Same test as a tap, but controlled by the long-press flag instead.
		if (isLongPressEnable() && isTap(pt, mapView))
			return true;
		else
			return false;
	}

	/**
	 * 获得对象
	 * 
	 * @return 绘制对象
	 */
	public UtilTextureDrawable getTexture() {
		return mDrawable;
	}

	/**
	 * 获得对象可见宽度
	 * 
	 * @return 宽度
	 */
	public int getWidth() {
		UtilTextureDrawable drawable = getTexture();
		if (drawable == null) {
			return 0;
		}
		return drawable.getWidth();
	}

	/**
	 * 获得对象可见高度
	 * 
	 * @return 高度
	 */
	public int getHeight() {
		UtilTextureDrawable drawable = getTexture();
		if (drawable == null) {
			return 0;
		}
		return drawable.getHeight();
	}

	/**
	 * 设置中心点
	 * 
	 * @param iX
	 *            x坐标
	 * @param iY
	 *            y坐标
	 */
	public void setCenterPoint(int iX, int iY) {
		mCenterPoint.x = iX;
		mCenterPoint.y = iY;
	}

	/**
	 * 获得中心点
	 * 
	 * @return Point
	 */
	public Point getCenterPoint(MapView mapView) {
		// Returns the stored Point itself, so a caller that changes it moves the overlay.
		return mCenterPoint;
	}

	/**
	 * 设置旋转角
	 * 
	 * @param rotate
	 *            旋转角
	 */
	public void setRotate(float rotate) {
		// Setting any angle also turns rotation on, which switches hit tests to the square area.
		setRotateEnable(true);
		mRotate = rotate;
	}

	/**
	 * 获得旋转角
	 * 
	 * @return 旋转角
	 */
	protected float getRotate() {
		return mRotate;
	}

	/**
	 * 设置点击事件可用
	 * 
	 * @param b
	 */
	public void setTapEnable(boolean b) {
		if (b)
			mFlags |= MASK_TAP_FLAG;
		else
			mFlags &= ~MASK_TAP_FLAG;
	}

	/**
	 * 获得点击可用
	 * 
	 * @return 是否可点击
	 */
	public boolean isTapEnable() {
		// True only when the tap bit is set, whatever the other flags are.
		if ((mFlags & MASK_TAP_FLAG) == MASK_TAP_FLAG) {
			return true;
		}
		return false;
	}

	/**
	 * 设置长按可用
	 * 
	 * @param b
	 */
	public void setLongPressEnable(boolean b) {
		if (b)
			mFlags |= MASK_LONGPRESS_FLAG;
		else
			mFlags &= ~MASK_LONGPRESS_FLAG;
	}

	/**
	 * 获得长按可用
	 * 
	 * @return 是否可长按
	 */
	public boolean isLongPressEnable() {
		if ((mFlags & MASK_LONGPRESS_FLAG) == MASK_LONGPRESS_FLAG) {
			return true;
		}
		return false;
	}

	/**
	 * 设置拖动可用
	 * 
	 * @param b
	 */
	public void setDragEnable(boolean b) {
		if (b)
			mFlags |= MASK_DRAG_FLAG;
		else
			mFlags &= ~MASK_DRAG_FLAG;
	}

	/**
	 * 获得拖动可用
	 * 
	 * @return 是否可拖动
	 */
	public boolean isDragEnable() {
		if ((mFlags & MASK_DRAG_FLAG) == MASK_DRAG_FLAG) {
			return true;
		}
		return false;
	}

	/**
	 * 设置可旋转
	 * 
	 * @param b
	 */
	public void setRotateEnable(boolean b) {
		if (b)
			mFlags |= MASK_ROTATE_FLAG;
		else
			mFlags &= ~MASK_ROTATE_FLAG;
	}

	/**
	 * 是否可旋转
	 * 
	 * @return 是否可旋转
	 */
	public boolean isRotateEnable() {
		if ((mFlags & MASK_ROTATE_FLAG) == MASK_ROTATE_FLAG) {
			return true;
		}
		return false;
	}
}
