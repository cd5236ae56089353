package com.nd.dianjin.other;

/**
 * 线程池任务: WorkerThread calls execute on its own thread, then onPostExecute on the same thread
 * with the result.
 */
public interface Task {

	Object execute(Object... args);

	void onPostExecute(Object result, WorkerThread worker);
}
