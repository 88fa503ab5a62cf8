/*
 * Defines the drawing contract for map textures: draw at an anchor point with a rotation angle,
 * free the texture resources, and test whether a tap hits.
 */
package com.fenvalio.maps.Texture;

import android.graphics.Point;

import javax.microedition.khronos.opengles.GL10;

public abstract class UtilTexture 
{
	public abstract void DrawTexture(GL10 gl, Point pt, float angle);
	public abstract void DrawTexture(GL10 gl, int iX, int iY, float angle);
	public abstract void Release();
	public abstract boolean isTap(Point position, Point tap);
}
