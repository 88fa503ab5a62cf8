/*
 * Tracks the focus point through a touch stream. A down or a change in the number of fingers
 * resets the reference focus. Each move measures its delta from that reference and offers it to
 * the listener, and only a consumed move advances the reference. Any other action, such as up or
 * cancel, ends the gesture, so moves are ignored until the next down. The delta lives in one
 * PointF that each move overwrites.
 */
package com.fenvalio.android.GestureDetector;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus (the mean of the fingers down) has moved. A delta the listener
 * does not consume (onMove returns false) keeps adding up until it is consumed.
 */
public class MoveGestureDetector {

	public static class SimpleOnMoveGestureListener {
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnMoveGestureListener mListener;
	private PointF mPrevFocus = null;	// focus at the last consumed move, null outside a gesture
	/**
	 * One reused object. getFocusDelta returns it, so a caller that keeps it sees it change on the
	 * next move.
	 */
	private final PointF mFocusDelta = new PointF();

	public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// the finger count changes the focus, which is no move
			mPrevFocus = getFocus(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			// A move with no down seen first, or after the gesture ended, is not handled.
			if (mPrevFocus == null)
				return false;
			PointF focus = getFocus(event);
			// Measured from the last consumed focus. If moves of 3 px and then 4 px arrive and the
			// first is declined, the listener sees 3 and then 7.
			mFocusDelta.set(focus.x - mPrevFocus.x, focus.y - mPrevFocus.y);
			if (mListener.onMove(this))
				mPrevFocus = focus;
			return true;
		default:
			// Up, cancel and any other action clear the reference and end the gesture.
			mPrevFocus = null;
			return false;
		}
	}

	/** The mean of the pointers, leaving out the one going up. */
	private static PointF getFocus(MotionEvent event) {
		// The action index applies only to POINTER_UP; -1 matches no pointer, so every pointer is
		// counted.
		int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip)
				continue;
			x += event.getX(i);
			y += event.getY(i);
			count++;
		}
		// On POINTER_UP at least two pointers are down, so count is at least one after the skip.
		return new PointF(x / count, y / count);
	}

	/** The focus movement since the last consumed move, in pixels. */
	public PointF getFocusDelta() {
		return mFocusDelta;
	}
}
