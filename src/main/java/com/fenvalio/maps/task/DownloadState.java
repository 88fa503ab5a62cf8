/*
 * Holds one download's state code, message and progress, starting idle with no message and
 * progress 0; isDone is true only for STATE_DONE.
 */
package com.fenvalio.maps.task;

public class DownloadState {
  public static final int STATE_IDLE = 0;
  public static final int STATE_RUNNING = 1;
  public static final int STATE_FAILED = 2;
  public static final int STATE_DONE = 3;
  
  public static final String NO_RESOURCE_MESSAGE = "no resource";
  
  private int state;
  private String message;
  private int progress;
  
  public DownloadState() {
    state = STATE_IDLE;
    message = null;
    progress = 0;
  }
  
  public int getState() {
    return state;
  }
  
  /**
   * Any int is stored unchecked; a value outside the four STATE_ constants leaves isDone false.
   */
  public void setState(int s) {
    state = s;
  }

  public String getMessage() {
    return message;
  }
  
  public void setMessage(String s) {
    message = s;
  }
  
  public int getProgress() {
    return progress;
  }
  
  public void setProgress(int p) {
    progress = p;
  }
  
  public boolean isDone() {
    if (getState() == STATE_DONE) return true;
    else return false;
  }
}
