/*
 * Converts points between the map's GL scene and window pixels, using the model-view, projection
 * and viewport values read from the GL context. getGLMatrix must run on the GL thread, and
 * OnSizeChanged must supply the height, before either conversion gives valid results. Both
 * conversions flip y, because GL counts from the bottom edge and the screen counts from the top.
 */
package com.fenvalio.maps.GLView;

import android.graphics.Point;
import android.opengl.GLU;

import com.fenvalio.maps.AndroidJni;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLProject {
	float[] mModel = new float[16];
	float[] mProject = new float[16];
	int[] mView = new int[4];

	int mWidth = 0;
	int mHeight = 0;

	public void OnSizeChanged(int w, int h) {
		this.mWidth = w;
		this.mHeight = h;
	}

	public void getGLMatrix(GL10 gl) {
		((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mModel, 0);
		((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProject, 0);
		gl.glGetIntegerv(GL11.GL_VIEWPORT, mView, 0);
	}

	public void GLScreen2Screen(int x, int y, int[] out) {
		// 模拟环境转真实环境
		float ret[] = new float[4];
		// Projects the scene point on the z=0 plane, then turns the window y back into a top-down
		// screen y.
		GLU.gluProject(x, mHeight - y, 0f, mModel, 0, mProject, 0, mView, 0,
				ret, 0);
		out[0] = (int) ret[0];
		out[1] = (int) (mHeight - ret[1]);
	}

	/**
	 * Gets a depth by rotating the screen point back by the map rotation about the screen centre
	 * and projecting it, then unprojects the original point at that depth. For example, on a
	 * 200x200 view at 90 degrees, cos is about 0 and sin is -1, so (150,100) becomes (100,150).
	 */
	public void Screen2GLScreen(int x, int y, int[] out) {
		float ret[] = new float[4];
		float sy = mHeight - y;

		float fAngle = AndroidJni.GetMapRotate();

		Point newpoint = new Point();
		Point center = new Point(mWidth / 2, mHeight / 2);

		// 按地图旋转角度反向旋转屏幕点，用于求深度值
		float zc = (float) Math.cos(-fAngle * Math.PI / 180);
		float zs = (float) Math.sin(-fAngle * Math.PI / 180);

		newpoint.x = (int) ((x - center.x) * zc + (y - center.y) * zs)
				+ center.x;
		newpoint.y = (int) (-(x - center.x) * zs + (y - center.y) * zc
				+ center.y);

		GLU.gluProject(newpoint.x, mHeight - newpoint.y, 0.0f, mModel, 0,
				mProject, 0, mView, 0, ret, 0);

		GLU.gluUnProject(x, sy, ret[2], mModel, 0, mProject, 0, mView, 0, ret,
				0);

		// 计算非线性归一化坐标值
		ret[0] /= ret[3];
		ret[1] /= ret[3];
		ret[2] /= ret[3];

		out[0] = (int) ret[0];
		out[1] = (int) (mHeight - ret[1]);
	}
}
