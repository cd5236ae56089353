/*
 * The worker passes itself, so one callback can serve several threads.
 */
package com.nd.dianjin.other;

/**
 * WorkerThread reports 10 after each task and 11 when it ends.
 */
public interface TaskCallback {

	void onTaskStateChanged(WorkerThread worker, int state);
}
