/*
 * Whatever object execute returns is the object onPostExecute receives.
 */
package com.nd.dianjin.other;

/**
 * 线程池任务：WorkerThread 在自己的线程中调用 execute，再在同一线程中以其结果调用 onPostExecute
 */
public interface Task {

	Object execute(Object... args);

	void onPostExecute(Object result, WorkerThread worker);
}
