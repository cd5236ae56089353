/*
 * A reusable thread that runs one assigned task at a time. run loops until stopWorker sets
 * STATE_COMPLETE, waiting on itself while it has no task. After each task it records the time,
 * clears the task and reports 10 to its callback; on leaving the loop it reports 11. assign and
 * stopWorker change the state and then notify to wake the loop.
 */
package com.nd.dianjin.other;

public class WorkerThread extends Thread {
    static final int STATE_IDLE = 0;
    private static final int STATE_BUSY = 1;
    private static final int STATE_COMPLETE = 2;

    private int state;
    private long lastActiveTime;// 上次活动的时间
    private TaskCallback callback;
    private Task task;
    private Object[] taskArgs;

    protected WorkerThread(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * 线程根据设置的状态执行任务，无任务时线程wait()，状态为STATE_COMPLETE时线程结束
     */
    @Override
    public void run() {

        while (state != STATE_COMPLETE) {
            if (task == null) {
                synchronized (this) {// 同步子线程
                    try {
                        // IDLE is set and wait() entered under the lock assign() needs for
                        // notify(), so a notify cannot land between the two.
                        state = STATE_IDLE;
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Object result = task.execute(taskArgs);
                // onPostExecute also runs on this worker thread, right after execute.
                task.onPostExecute(result, this);
                // The time is set before the task is cleared, so once the pool sees no task the
                // idle timer already counts from this moment.
                lastActiveTime = System.currentTimeMillis();
                task = null;
                taskArgs = null;
                // 10: 任务执行完毕
                callback.onTaskStateChanged(this, 10);
            }
        }

        // 11: 线程结束
        callback.onTaskStateChanged(this, 11);
    }

    public void stopWorker() {
        state = STATE_COMPLETE;
        synchronized (this) {
            notify();
        }
    }

    protected int getStatus() {
        return state;
    }

    protected long getLastActiveTime() {
        return lastActiveTime;
    }

    protected Task getTask() {
        return task;
    }

    protected void assign(Task task, Object... args) {
        state = STATE_BUSY;
        this.task = task;
        this.taskArgs = args;
        synchronized (this) {
            notify();
        }
    }
}
