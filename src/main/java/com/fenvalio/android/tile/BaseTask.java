/*
 * A Thread with a volatile running flag. start sets the flag before the thread starts, so execute
 * sees true from its first line. end and cancel only clear the flag; the thread stops when execute
 * returns, for example when a loop in it checks isActive.
 */
package com.fenvalio.android.tile;

/**
 * A worker thread: running is true from start until end or cancel; run calls execute.
 */
public class BaseTask extends Thread {
	public volatile boolean running = false;

	@Override
	public synchronized void start() {
		running = true;
		super.start();
	}

	public void begin() {
		start();
	}

	public void end() {
		running = false;
	}

	public void cancel() {
		end();
	}

	public boolean isActive() {
		return running;
	}

	@Override
	public void run() {
		execute();
	}

	protected void execute() {
	}
}
