package com.fenvalio.android.tile;

/**
 * Callbacks of an HttpTask: onStart does the work on the task's thread, onEnd reports it.
 */
public interface TaskListener {
	public void onStart();
	public void onEnd();
}
