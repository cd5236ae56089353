/*
 * Keeps one process-wide list of WorkerThreads and hands tasks to them. execute reuses a worker
 * that has no task and is idle, or else creates and starts a new one, so the count grows with the
 * number of tasks running at once. Workers report through the callback after each task and when
 * they end. The pool then drops ended workers and, while it holds more than maxIdleWorkers, stops
 * workers idle longer than idleTimeoutMs.
 */
package com.nd.dianjin.other;

import java.util.LinkedList;

public class ThreadPool {
    private static ThreadPool instance;
    // 超过该线程数时清理空闲超时的线程
    private int maxIdleWorkers = 3;
    /**
     * Milliseconds, compared against the time each worker finished its last task.
     */
    private int idleTimeoutMs = 3000;
    private ThreadPoolCallback callback = new ThreadPoolCallback();
    private LinkedList<WorkerThread> workers;

    private ThreadPool() {
        workers = new LinkedList<WorkerThread>();
    }

    public static synchronized ThreadPool getInstance() {
        if (null == instance) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public synchronized WorkerThread execute(Task task, Object... args) {
        if (task == null) {
            throw new IllegalArgumentException("任务不能为null");
        }
        WorkerThread worker = null;
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        worker = findIdleWorker();
        if (worker == null) {
            worker = new WorkerThread(callback);
            workers.add(worker);
            // The task is assigned before start(), so the new thread's first loop pass runs it
            // without waiting.
            worker.assign(task, args);
            worker.start();
        } else {
            worker.assign(task, args);
        }
        return worker;
    }

    /**
     * 查找空闲的线程
     * 
     * @return
     */
    private WorkerThread findIdleWorker() {
        for (WorkerThread worker : workers) {
            if (worker.getTask() == null
                    && worker.getStatus() == WorkerThread.STATE_IDLE) {
                return worker;
            }
        }
        return null;
    }

    /**
     * 判断線程池的状态，移除已结束的线程以及空闲超时的线程
     * 
     * @param worker
     * @param state
     */
    private void onWorkerStateChanged(WorkerThread worker, int state) {
        // The pool's own lock, the one execute() holds, so the two never change the list at once.
        synchronized (this) {
            // 11: 线程已结束
            if (state == 11) {
                workers.remove(worker);
            }
            // Example: five workers with the last three idle over 3000 ms; removing index 4 and
            // then 3 leaves 3, removing index 2 leaves 2, and since 2 is below 3 the loop stops.
            if (workers.size() > maxIdleWorkers) {
                // 执行到此语句是说明当前的线程数超过了原始线程池的最大线程数;此处需要做一个处理，如果其中的某个空闲线程超过了idleTimeoutMs，就把线程结束掉
                for (int i = workers.size() - 1; i > 0; i--) {
                    WorkerThread w = workers.get(i);
                    // 线程空闲超时，结束线程
                    if (w.getStatus() == WorkerThread.STATE_IDLE
                            && isExpired(w)) {
                        // stopWorker wakes the waiting thread, which then leaves its loop and
                        // reports 11 after it is already out of the list.
                        w.stopWorker();
                        workers.remove(w);
                    }
                    if (workers.size() < maxIdleWorkers) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * 線程空闲的最大的时间是idleTimeoutMs，超过返回true 否则返回false
     */
    private boolean isExpired(WorkerThread worker) {
        if ((System.currentTimeMillis() - worker.getLastActiveTime()) > idleTimeoutMs) {
            return true;
        }
        return false;
    }

    class ThreadPoolCallback implements TaskCallback {
        private ThreadPoolCallback() {
        }

        @Override
        public void onTaskStateChanged(WorkerThread worker, int state) {
            // Runs on the worker's own thread, after each task and when the worker ends.
            ThreadPool.this.onWorkerStateChanged(worker, state);
        }
    }
}
