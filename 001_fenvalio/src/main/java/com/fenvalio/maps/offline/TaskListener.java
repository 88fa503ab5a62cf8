package com.fenvalio.maps.offline;

/**
 * The HttpTask listener of the offline downloads.
 */
public interface TaskListener extends com.fenvalio.android.tile.TaskListener {
}
