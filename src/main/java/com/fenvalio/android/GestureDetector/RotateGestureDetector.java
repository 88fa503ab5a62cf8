/*
 * Tracks the angle of the line from pointer 0 to pointer 1. A pointer going down sets the
 * reference angle, and each move with two or more fingers computes the turn from it and offers it
 * to the listener. Only a consumed turn advances the reference. Any other action, including a
 * pointer going up, clears the reference, so rotation resumes only after another pointer goes
 * down.
 */
package com.fenvalio.android.GestureDetector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports how far the line through the first two fingers has turned. The delta is positive when
 * the fingers turn counter-clockwise on screen. A delta the listener does not consume (onRotate
 * returns false) keeps adding up until it is consumed.
 */
public class RotateGestureDetector {

	public static class SimpleOnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnRotateGestureListener mListener;
	private float mPrevAngle = Float.NaN;	// at the last consumed rotation, NaN without two fingers
	private float mDelta = 0;

	public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// With a third finger going down, the reference is reset to the angle of pointers 0
			// and 1, so no turn is reported for that change.
			mPrevAngle = getAngle(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			// The pointer-count check keeps getAngle from reading pointer 1 when only one finger
			// is down.
			if (Float.isNaN(mPrevAngle) || event.getPointerCount() < 2)
				return false;
			float angle = getAngle(event);
			// Previous minus current, because with y down atan2 grows clockwise on screen. Turning
			// from 10 to 350 degrees gives -340, and the line below turns that into +20.
			mDelta = mPrevAngle - angle;
			// the shorter way round: 350 to 10 degrees is a turn of 20
			mDelta -= 360 * Math.round(mDelta / 360);
			if (mListener.onRotate(this))
				mPrevAngle = angle;
			return true;
		default:
			mPrevAngle = Float.NaN;
			return false;
		}
	}

	/** Screen angle of the line from the first finger to the second, in degrees (y down). */
	private static float getAngle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	/** The turn since the last consumed rotation, in degrees. */
	public float getRotationDegreesDelta() {
		return mDelta;
	}
}
