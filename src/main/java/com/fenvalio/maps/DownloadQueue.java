/*
 * Downloads URLs on one background thread and reports each finished download to an Android
 * Handler. Tasks sit in a fixed table of 30 slots, and every method that touches the table locks
 * on the array. The worker polls every 100 ms for a task in state 0, marks it 1, and tries the
 * fetch up to five times. On success it sets state 2, stores the bytes and posts MSG_TILE_READY
 * carrying the task; the receiver must then call removeTask. A task that fails every attempt is
 * removed by the worker with no message.
 */
package com.fenvalio.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class DownloadQueue {
	/**
	 * Capacity of the task table; once all slots are filled, addTask returns false.
	 */
	static final int MAX_TASKS = 30;

	/**
	 * State as the worker uses it: 0 is pending, 1 is being fetched, 2 is fetched; index is passed
	 * back with the data to the native engine.
	 */
	public static class DownloadTask {
		public String url;
		public byte[] data;
		public int retryCount;
		public int index;
		public int state;
	}

	/**
	 * Exactly one worker is started here, and its loop never exits.
	 */
	public DownloadQueue(Context context, Handler handler) {
		this.context = context;
		threads = new DownloadThread[1];
		threads[0] = new DownloadThread(handler);
		threads[0].start();
	}

	/**
	 * Matches by URL text rather than identity, so a new task object can find an existing one with
	 * the same URL; task.url must be non-null.
	 */
	DownloadTask findTask(DownloadTask task) {
		synchronized (tasks) {
			for (int i = 0; i < MAX_TASKS; i++) {
				if (tasks[i] == null) {
					continue;
				}
				if (task.url.compareTo(tasks[i].url) == 0) {
					return tasks[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the lowest-numbered pending slot, so a later task that landed in a freed lower slot
	 * is served before older ones.
	 */
	public DownloadTask nextPendingTask() {
		synchronized (tasks) {
			for (int i = 0; i < MAX_TASKS; i++) {
				if (tasks[i] == null) {
					continue;
				}
				if (tasks[i].state == 0) {
					return tasks[i];
				}
			}
		}
		return null;
	}

	/**
	 * Compares by identity and clears only the first match; it does nothing if the task is absent.
	 */
	public void removeTask(DownloadTask task) {
		synchronized (tasks) {
			for (int i = 0; i < MAX_TASKS; i++) {
				if (tasks[i] == task) {
					tasks[i] = null;
					break;
				}
			}
		}
	}

	/**
	 * Fills the first empty slot without checking for duplicates, so callers use findTask to avoid
	 * queueing a URL twice.
	 */
	public boolean addTask(DownloadTask task) {
		synchronized (tasks) {
			for (int i = 0; i < MAX_TASKS; i++) {
				if (tasks[i] == null) {
					tasks[i] = task;
					return true;
				}
			}
		}
		return false;
	}

	protected class DownloadThread extends Thread {
		public DownloadThread(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			// Created inside run, so its client and request are used by this thread only.
			HttpFetcher fetcher = new HttpFetcher();
			while (true) {
				currentTask = nextPendingTask();
				if (currentTask == null) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
					}
					continue;
				}
				// Marking the task 1 stops nextPendingTask from handing it out again.
				currentTask.state = 1;
				// retryCount is not reset here, so it counts attempts across the task's life; a
				// null result counts as a failure just as an exception does.
				while (currentTask.retryCount < 5) {
					try {
						byte[] data = fetcher.fetch(context, currentTask.url);
						if (data != null) {
							Message message = handler.obtainMessage();
							message.what = DownloadQueue.MSG_TILE_READY;
							message.obj = currentTask;
							currentTask.state = 2;
							currentTask.retryCount = 0;
							currentTask.data = data;
							// Cleared before sending, so the check below skips removal and the
							// handler becomes responsible for the slot.
							currentTask = null;
							handler.sendMessage(message);
							break;
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					currentTask.retryCount++;
				}
				// Reached with a task still set only after five failed attempts.
				if (currentTask != null) {
					removeTask(currentTask);
					currentTask = null;
				}
			}
		}

		protected Handler handler;
		protected DownloadTask currentTask;
	}

	DownloadThread[] threads;
	protected DownloadTask[] tasks = new DownloadTask[MAX_TASKS];
	Context context;
	public static final int MSG_TILE_READY = 4;
}
