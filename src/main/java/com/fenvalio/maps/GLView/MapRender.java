/*
 * Forwards GLSurfaceView callbacks to a single listener. A size change sets the viewport to the
 * whole surface before calling onResize, and each frame calls onDrawMap; with no listener a frame
 * draws nothing. SavePixels reads a rectangle of the current framebuffer with glReadPixels and
 * converts it into a top-down ARGB bitmap. It must therefore run on the GL thread with the context
 * current.
 */
package com.fenvalio.maps.GLView;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The map view's GL renderer: each frame and each size change goes to the listener.
 */
public class MapRender implements GLSurfaceView.Renderer {
	public Object mLock = new Object();

	private MapRenderListener mListener = null;

	public void setListener(MapRenderListener listener) {
		mListener = listener;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		if (mListener != null)
			mListener.onResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (mListener != null)
			mListener.onDrawMap(gl);
	}

	/** 功能:读取屏幕像素 (GL 左下为原点, 结果上下翻转为位图) */
	public Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {
		int[] pixels = new int[w * h];
		IntBuffer buffer = IntBuffer.wrap(pixels);
		buffer.position(0);
		// x and y are measured from the surface's bottom-left corner.
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		int[] argb = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				int rgba = pixels[row * w + col];
				// bytes R,G,B,A in memory read as a little-endian int: ABGR
				int r = rgba & 0xff;
				int b = (rgba >> 16) & 0xff;
				// Swaps red and blue. Memory bytes 11 22 33 44 read as 0x44332211 and become
				// 0x44112233. Row 0, the bottom of the surface, goes to bitmap row h - 1.
				argb[(h - row - 1) * w + col] = (rgba & 0xff00ff00) | (r << 16) | b;
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	public interface MapRenderListener {
		void onDrawMap(GL10 gl);

		void onResize(int width, int height);
	}
}
