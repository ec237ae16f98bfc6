/*
 * Wraps Aria's download API in one shared object. init must run before any other call, because it
 * sets Aria up and registers this object for task callbacks. Adding, deleting and listing tasks
 * all go through Aria.download(this). Each callback becomes an AriaTaskStatus that is passed, with
 * the task, to every registered listener.
 */
package com.galvivo.download.aria;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTaskListener;
import com.arialyy.aria.core.task.DownloadTask;
import com.arialyy.aria.orm.DbEntity;
import com.galvivo.utils.BaseConst;
import com.galvivo.utils.utils.GsonHelper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's downloads, over Aria: tasks, their lists and their events, which reach the listeners
 * on the main thread.
 */
public class AriaDownloadHandler implements DownloadTaskListener {

    /**
     * One value per callback, named the same as the callback.
     */
    public enum AriaTaskStatus {
        onWait, onPre, onTaskPre, onTaskResume, onTaskStart, onTaskStop, onTaskCancel, onTaskFail,
        onTaskComplete, onTaskRunning, onNoSupportBreakPoint
    }

    public interface OnTaskChangedListener {
        void onTaskStateChanged(AriaTaskStatus status, DownloadTask task);
    }

    private static AriaDownloadHandler instance;

    /**
     * Set by init and null before it.
     */
    public AriaManager mAriaManager;

    /**
     * Copy-on-write, so a listener that adds or removes listeners during a dispatch does not break
     * the loop; that dispatch still reaches the old set.
     */
    private final List<OnTaskChangedListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Created lazily under the class lock, so concurrent first calls get the same object.
     */
    public static synchronized AriaDownloadHandler getInstance() {
        if (instance == null) instance = new AriaDownloadHandler();
        return instance;
    }

    public void init(Context context) {
        mAriaManager = Aria.init(context);
        // Registers this object with Aria so that the callbacks below reach it.
        Aria.download(this).register();
    }

    /**
     * Adds a task for url, saved under the download folder as name. With a download URL (an
     * episode of a drama, name being the drama's) that URL is fetched, the file is named after the
     * drama and the URL's path, and the extend field holds the drama. Returns the task id, -1 if
     * refused.
     */
    public long addTask(String url, String name, String downloadUrl) {
        // An empty or null downloadUrl makes an ordinary task for url.
        boolean episode = !TextUtils.isEmpty(downloadUrl);
        String target = episode ? downloadUrl : url;
        // Example: name "Drama" with a download URL whose path is /v/12.mp4 gives the file
        // "Drama-v-12.mp4"; turning slashes into dashes keeps the path from adding folders.
        String fileName = episode ? name + Uri.parse(target).getPath().replace('/', '-') : name;
        // Stored as a JSON object with one key, name; an ordinary task gets an empty extend field.
        String extend = episode ? GsonHelper.getInstance().toJson(Collections.singletonMap("name", name)) : "";
        // When there is a download URL, url itself is not used.
        return Aria.download(this).load(target)
                .setFilePath(BaseConst.getDownloadDir() + "/" + fileName)
                .setExtendField(extend)
                .create();
    }

    /** Cancels the task and deletes its record and file. */
    public void deleteTask(long id) {
        Aria.download(this).load(id).cancel(true);
    }

    /** Removes every task with its file. */
    public void clearTasks() {
        Aria.download(this).removeAllTask(true);
    }

    public void resumeAllTasks() {
        Aria.download(this).resumeAllTask();
    }

    public int getCompletedCount() {
        List<DownloadEntity> tasks = Aria.download(this).getAllCompleteTask();
        // A null list from Aria counts as 0.
        return tasks == null ? 0 : tasks.size();
    }

    /** Unfinished tasks, page from 1; null when there are none. */
    public List<DownloadEntity> getUnfinishedTasks(int page, int pageSize) {
        return Aria.download(this).getAllNotCompleteTask(page, pageSize);
    }

    /** Completed tasks, page from 1; null past the last. Aria's own paged call returns them all. */
    public List<DownloadEntity> getCompletedTasks(int page, int pageSize) {
        // Page and size go straight into the query, whose conditions skip group children and tasks
        // without a download path.
        return DbEntity.findDatas(DownloadEntity.class, page, pageSize,
                "isGroupChild=? and downloadPath!='' and isComplete=?", "false", "true");
    }

    /** The running tasks, null when none runs. */
    public List<DownloadEntity> getRunningTasks() {
        return Aria.download(this).getDRunningTask();
    }

    /** Every task, null when there are none. */
    public List<DownloadEntity> getDownloadList() {
        return Aria.download(this).getTaskList();
    }

    /** The task's current state: the running task's entity while it runs, else its record. */
    public DownloadEntity getDownloadEntity(String url) {
        // The url must equal the task's url exactly; if no running task matches, Aria's first
        // stored entity for that url is returned.
        List<DownloadEntity> running = getRunningTasks();
        if (running != null) {
            for (DownloadEntity entity : running) if (entity.getUrl().equals(url)) return entity;
        }
        return Aria.download(this).getFirstDownloadEntity(url);
    }

    public void addOnTaskChangedListener(OnTaskChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnTaskChangedListener(OnTaskChangedListener listener) {
        listeners.remove(listener);
    }

    private void dispatch(AriaTaskStatus status, DownloadTask task) {
        for (OnTaskChangedListener listener : listeners) listener.onTaskStateChanged(status, task);
    }

    @Override public void onWait(DownloadTask task) { dispatch(AriaTaskStatus.onWait, task); }
    @Override public void onPre(DownloadTask task) { dispatch(AriaTaskStatus.onPre, task); }
    @Override public void onTaskPre(DownloadTask task) { dispatch(AriaTaskStatus.onTaskPre, task); }
    @Override public void onTaskResume(DownloadTask task) { dispatch(AriaTaskStatus.onTaskResume, task); }
    @Override public void onTaskStart(DownloadTask task) { dispatch(AriaTaskStatus.onTaskStart, task); }
    @Override public void onTaskStop(DownloadTask task) { dispatch(AriaTaskStatus.onTaskStop, task); }
    @Override public void onTaskCancel(DownloadTask task) { dispatch(AriaTaskStatus.onTaskCancel, task); }
    /**
     * The exception is not passed on, so listeners see only the status and the task.
     */
    @Override public void onTaskFail(DownloadTask task, Exception e) { dispatch(AriaTaskStatus.onTaskFail, task); }
    @Override public void onTaskComplete(DownloadTask task) { dispatch(AriaTaskStatus.onTaskComplete, task); }
    @Override public void onTaskRunning(DownloadTask task) { dispatch(AriaTaskStatus.onTaskRunning, task); }
    @Override public void onNoSupportBreakPoint(DownloadTask task) { dispatch(AriaTaskStatus.onNoSupportBreakPoint, task); }
}
