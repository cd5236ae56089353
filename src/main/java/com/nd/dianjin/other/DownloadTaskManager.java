/*
 * Runs a queue of file downloads in which at most one task downloads at a time while others wait
 * or stay paused. activeTasks holds both downloading and waiting tasks, told apart by isWaiting,
 * and pausedTasks holds paused ones; tasks move between them through enqueue, pause, resume,
 * delete and the completion path, and these moves update the stored record through AppManager and
 * send a broadcast to DownloadReceiver.actionName with a type code. When a slot frees up,
 * startNextWaiting starts the first waiting task in list order. Construction reads the stored
 * records back to rebuild both lists.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.nd.dianjin.appdownload.DownloadReceiver;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DownloadTaskManager {

    private Context context;
    /**
     * Downloading and waiting tasks in insertion order; that order decides which waiting task
     * startNextWaiting starts next.
     */
    private List<DownloadTask> activeTasks;
    /**
     * Paused tasks; each is a fresh task built by pause, not the stopped one.
     */
    private List<DownloadTask> pausedTasks;

    public DownloadTaskManager(Context context) {
        File file = new File(AppManager.dataDir);

        // Makes sure AppManager.dataDir exists as a directory before any task is restored or
        // added.
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        this.context = context;
        this.activeTasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
        this.pausedTasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
        restoreTasks();
    }

    public void checkActive() {
        if (activeTasks != null) {
            activeTasks.size();
        }
    }

    /**
     * A malformed URL is only logged, so the call adds nothing and reports no failure to the
     * caller.
     */
    public synchronized void addTask(String fileUrl, String fileName) {
        try {
            DownloadTask task = createTask(fileUrl, fileName);
            enqueue(task);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void pauseAll() {
        // pause() removes the task and starts the next waiting one, so the loop runs over a copy
        for (DownloadTask task : activeTasks.toArray(new DownloadTask[0])) {
            pause(task);
        }
    }

    public synchronized void pauseTask(String fileUrl) {
        DownloadTask match = null;

        for (DownloadTask task : activeTasks) {
            // An empty or null URL never matches, so nothing is paused.
            if (!TextUtils.isEmpty(fileUrl) && task != null
                && task.getUrl().equals(fileUrl)) {
                match = task;
                break;
            }
        }

        if (match != null) {
            pause(match);
        }
    }

    public synchronized void resumeTask(String fileUrl) {
        // resume removes the task from pausedTasks, so the loop must stop right after the call
        // instead of iterating the changed list further.
        for (DownloadTask task : pausedTasks) {
            if (task.getUrl().equals(fileUrl)) {
                resume(task);
                break;
            }
        }
    }

    public synchronized void deleteTask(String fileUrl) {
        // The URL is looked for in both lists; an active match is deleted with isActive true so a
        // waiting task can take its slot.
        for (DownloadTask task : activeTasks) {
            if (task.getUrl().equals(fileUrl)) {
                delete(task, true);
                break;
            }
        }

        for (DownloadTask task : pausedTasks) {
            if (task.getUrl().equals(fileUrl)) {
                delete(task, false);
                break;
            }
        }
    }

    public synchronized boolean containsTask(String fileUrl) {
        for (DownloadTask task : activeTasks) {
            if (task.getUrl().equals(fileUrl))
                return true;
        }
        for (DownloadTask task : pausedTasks) {
            if (task.getUrl().equals(fileUrl))
                return true;
        }
        return false;
    }

    private DownloadTask createTask(String fileUrl, String fileName)
        throws MalformedURLException {

        // Error code 0 means success, and the task is completed. Code 4 drops the task and its
        // record without pausing, and the next waiting task starts. Code 1 shows its own message.
        // Any other code shows message 7 prefixed with the task name. Every error except 4 ends in
        // pause(), so the user can resume later.
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onProgress(DownloadTask task) {
                broadcast(0, task);
            }

            @Override
            public void onStarted(DownloadTask task) {
                AppManager.markDownloading(context, task.getUrl(), task.getName());
            }

            @Override
            public void onResult(DownloadTask task, int errorCode) {
                if (errorCode != DownloadTask.RESULT_OK) {
                    broadcast(99, task, errorCode);
                    if (DownloadTask.ERROR_FILE_EXISTS == errorCode) {
                        removeFromActive(task);
                        startNextWaiting();
                        checkFile(task, true);
                    } else {
                        String errorMsg = "";
                        if (DownloadTask.ERROR_NO_SPACE == errorCode) {
                            errorMsg = DownloadTask.getErrorMessage(context,
                                errorCode);
                        } else {
                            errorMsg = DownloadTask.getErrorMessage(context, 7);
                            if (task.getName() != null) {
                                errorMsg = task.getName() + " " + errorMsg;
                            }
                        }
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        pause(task);
                    }
                } else {
                    checkFile(task, false);
                    onCompleted(task);
                }
            }
        };

        // Each task writes to AppManager.getDownloadDir under fileName and reports back through
        // the listener above.
        DownloadTask task = new DownloadTask(context, fileUrl,
            AppManager.getDownloadDir(context), fileName, listener);
        return task;
    }

    /**
     * Counts active tasks not marked waiting; every start decision compares this with 1, the
     * one-at-a-time limit.
     */
    private synchronized int countDownloading() {
        int count = 0;
        for (DownloadTask task : activeTasks) {
            if (!task.isWaiting())
                count++;
        }

        return count;
    }

    /**
     * Drops the stored record as well as the list entry, so restoreTasks will not bring the task
     * back.
     */
    private void removeFromActive(DownloadTask task) {
        AppManager.removeRecord(context, task.getUrl());
        activeTasks.remove(task);
    }

    /**
     * Rebuilds the lists from stored records: status "pause" goes to pausedTasks, "waiting" to
     * activeTasks as waiting, and any other status to activeTasks where the task starts at once
     * without checking countDownloading. Saved progress, stored as a decimal string by
     * queuePaused, is parsed back, e.g. "524288" becomes 524288L.
     */
    private void restoreTasks() {
        List<AppManager.DownloadRecord> records = AppManager.loadRecords(context);
        for (AppManager.DownloadRecord record : records) {
            DownloadTask task = null;
            try {
                task = createTask(record.url, record.name);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            String status = AppManager.getStatus(context, record.url);
            String progress = AppManager.getProgress(context, record.url);
            if (!TextUtils.isEmpty(progress)) {
                long p = Long.parseLong(progress);
                task.setProgress(p);
            }
            if ("pause".equals(status)) {
                pausedTasks.add(task);
            } else {
                boolean isWaiting = false;
                if ("waiting".equals(status)) {
                    isWaiting = true;
                }
                this.activeTasks.add(task);
                task.setWaiting(isWaiting);
                broadcast(6, task);
                if (!isWaiting) {
                    task.execute(task.getUrl(), false, new Object[0]);
                }
            }
        }
    }

    /**
     * Only a task still in activeTasks is completed, so a result for a task already removed sends
     * no broadcast and starts nothing.
     */
    private synchronized void onCompleted(DownloadTask task) {
        if (activeTasks.contains(task)) {
            Logger.d("Downloader", "TaskCompleted: " + task.getName());
            broadcast(1, task);
            removeFromActive(task);
            startNextWaiting();
        }
    }

    private synchronized void startNextWaiting() {
        // Starts the first waiting task in list order, and only while nothing is downloading; at
        // most one task starts per call.
        for (DownloadTask task : activeTasks) {
            if (task.isWaiting() && countDownloading() < 1) {
                Logger.d("Downloader", "NextTask: " + task.getName());
                task.setWaiting(false);
                task.execute(task.getUrl(), false, new Object[0]);
                AppManager.markDownloading(context, task.getUrl(),
                    task.getName());
                broadcast(5, task);
                return;
            }
        }
    }

    /**
     * A URL already present in either list is ignored. Otherwise the task starts if no other is
     * downloading, or is stored as waiting; for a started task no record is written here, since
     * the listener's onStarted writes it.
     */
    private synchronized void enqueue(DownloadTask task) {
        if (!containsTask(task.getUrl())) {
            if (countDownloading() < 1) {
                task.execute(task.getUrl(), false, new Object[0]);
                task.setWaiting(false);
            } else {
                AppManager.markWaiting(context, task.getUrl(), task.getName());
                task.setWaiting(true);
            }
            activeTasks.add(task);
            broadcast(6, task);
            Logger.d("Downloader", "AddTask: " + task.getName()
                + "; isWaiting:" + task.isWaiting());
        }
    }

    /**
     * Stops the task, frees its slot for the next waiting task, then stores a new task with the
     * same URL, name and progress in pausedTasks; resume later executes that new object.
     */
    private synchronized void pause(DownloadTask task) {
        Logger.d("Downloader", "PauseTask: " + task.getName());
        String url = task.getUrl();
        String name = task.getName();
        long progress = task.getProgress();
        broadcast(3, task);
        task.stop();
        try {
            activeTasks.remove(task);
            startNextWaiting();
            DownloadTask downloadTask = createTask(url, name);
            downloadTask.setProgress(progress);
            queuePaused(downloadTask);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Executes the paused task directly if the slot is free, else re-queues it as waiting; both
     * paths append to activeTasks and rewrite the stored status.
     */
    private synchronized void resume(DownloadTask task) {
        Logger.d("Downloader", "ContinueTask: " + task.getName());

        pausedTasks.remove(task);
        if (countDownloading() < 1) {
            task.setWaiting(false);
            task.execute(task.getUrl(), false, new Object[0]);
            queueDownloading(task);
        } else {
            task.setWaiting(true);
            queueWaiting(task);
        }
        broadcast(5, task);
    }

    /**
     * Removes the record, stops the task and drops its list entry, then deletes its file; only an
     * active task's removal calls startNextWaiting, since paused tasks are not counted as
     * downloading.
     */
    private synchronized void delete(DownloadTask task, boolean isActive) {
        Logger.d("Downloader", "DeleteTask: " + task.getName() + "; isWating:"
            + !isActive);
        String url = task.getUrl();
        String filePath = task.getFilePath();

        broadcast(4, task);
        AppManager.removeRecord(context, url);

        task.stop();
        if (isActive) {
            activeTasks.remove(task);
            startNextWaiting();
        } else {
            pausedTasks.remove(task);
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void queueDownloading(DownloadTask task) {
        activeTasks.add(task);
        AppManager.markDownloading(context, task.getUrl(), task.getName());
    }

    private void queueWaiting(DownloadTask task) {
        activeTasks.add(task);
        AppManager.markWaiting(context, task.getUrl(), task.getName());
    }

    /**
     * Only progress is stored here, as a decimal string that restoreTasks parses back with
     * Long.parseLong.
     */
    private void queuePaused(DownloadTask task) {
        pausedTasks.add(task);
        AppManager.saveProgress(context, task.getUrl(),
            String.valueOf(task.getProgress()));
    }

    private void broadcast(int type, DownloadTask task) {
        broadcast(type, task, 0);
    }

    /**
     * Every broadcast carries type and file_url. Types 0 and 3 add file_size and progress_progress
     * as strings, while type 1 adds file_size in its own type, so receivers must read the two
     * differently. Types 5 and 6 add is_waiting, and 99 adds error_code and error_info unless the
     * code equals RESULT_OK; type 4 adds nothing.
     */
    private void broadcast(int type, DownloadTask task, int errorCode) {
        Intent intent = new Intent(DownloadReceiver.actionName);
        intent.putExtra("type", type);
        intent.putExtra("file_url", task.getUrl());

        switch (type) {
        case 0:
            intent.putExtra("file_size", task.getFileSize()
                + "");

            intent.putExtra("progress_progress", task.getProgress()
                + "");
            break;
        case 1:
            intent.putExtra("file_size", task.getFileSize());
            break;
        case 3:
            intent.putExtra("file_size", task.getFileSize()
                + "");
            intent.putExtra("progress_progress", task.getProgress()
                + "");
            break;
        case 4:
            break;
        case 5:
        case 6:
            Logger.e("Downloader", "broadcastTask TASK_TYPE_ADD");
            intent.putExtra("is_waiting", task.isWaiting());
            break;
        case 99:
            if (errorCode != DownloadTask.RESULT_OK) {
                intent.putExtra("error_code", errorCode);
                intent.putExtra("error_info",
                    DownloadTask.getErrorMessage(context, errorCode));
            }
            break;
        default:
            break;
        }

        context.sendBroadcast(intent);
    }

    private void checkFile(DownloadTask task, boolean isPause) {
        new File(task.getFilePath()).isFile();
    }
}
