/*
 * Renders a drawable once into an offscreen bitmap as a skewed, vertically scaled,
 * half-transparent black silhouette, and offers a helper that positions such a shadow relative to
 * the drawable it belongs to.
 */
package com.fenvalio.android.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableSkewer {

	private Canvas c = null;
	private Bitmap bitmap = null;

	/**
	 * The bitmap is sized from the source's intrinsic size and filled at once, so each getDrawable
	 * call wraps the same finished bitmap.
	 */
	public DrawableSkewer(Drawable source, float skew, float yScale) {
		bitmap = Bitmap.createBitmap(source.getIntrinsicWidth(), source.getIntrinsicHeight(),
				Bitmap.Config.ARGB_4444);
		c = new Canvas(bitmap);
		drawSkewed(source, skew, yScale);
	}

	public Drawable getDrawable() {
		return new BitmapDrawable(bitmap);
	}

	// draws a skewed, half-transparent black silhouette of the drawable
	private void drawSkewed(Drawable d, float skewX, float yScale) {
		Rect bounds = d.copyBounds();
		// Moving the bounds to the origin lands the shape at the bitmap's top-left; the old bounds
		// and filter are restored afterwards so the caller's drawable is left as it was.
		d.setBounds(0, 0, bounds.width(), bounds.height());

		c.save(Canvas.MATRIX_SAVE_FLAG);
		d.setColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN);
		c.skew(skewX, 0);
		c.scale(1, yScale);
		d.draw(c);
		d.clearColorFilter();
		c.restore();
		d.setBounds(bounds);
	}

	public static void alignSkewed(Drawable source, Drawable target, float skew, float yScale) {
		Rect bounds = target.getBounds();
		// Example: a 40x20 target with skew -0.5 and yScale 0.5 gives dy 10 and dx 10, moving the
		// source right and down by 10; the casts truncate toward zero.
		int dy = (int) (bounds.height() * yScale);
		int dx = (int) (bounds.width() * -skew * yScale);
		source.setBounds(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy);
	}
}
