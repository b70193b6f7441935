/*
 * Extends ThreadPoolExecutor to track each submitted task in mTasks from execute until
 * afterExecute or remove, so hasTasks, getRunningTasks and the url lookups see queued and running
 * work alike. pause sets a flag that a worker checks in beforeExecute, where it waits on
 * mPauseLock until resume wakes it; a task already running is not stopped. When afterExecute
 * leaves mTasks empty, the OnQueueComplete listener is called on that worker thread. A
 * DownloadFutureTask is given the work queue on submit so it can re-sort itself when its priority
 * changes.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs downloads in the order of their queue; can be paused (a running download finishes, the next
 * waits) and tells a listener when nothing is left.
 */
public class DownloadExecutor extends ThreadPoolExecutor {

    public interface OnQueueComplete {
        void onQueueComplete();
    }

    /** Every task taken and not finished, queued or running. */
    private final Set<Runnable> mTasks = ConcurrentHashMap.newKeySet();
    private final Object mPauseLock = new Object();
    private volatile boolean mPaused;
    private OnQueueComplete mOnQueueComplete;

    public DownloadExecutor(Context context, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public void setOnQueueComplete(OnQueueComplete onQueueComplete) {
        mOnQueueComplete = onQueueComplete;
    }

    @Override
    public void execute(Runnable command) {
        // Setting mQueue before super.execute lets setPriority remove and re-add the task while it
        // waits in the queue.
        if (command instanceof DownloadFutureTask) {
            ((DownloadFutureTask) command).mQueue = getQueue();
        }
        // Added before super.execute so the task is tracked even if a worker picks it up at once.
        mTasks.add(command);
        super.execute(command);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        synchronized (mPauseLock) {
            // The loop re-reads the flag under the lock after each wakeup, so a spurious wakeup
            // does not start the task.
            while (mPaused) {
                try {
                    mPauseLock.wait();
                } catch (InterruptedException e) {
                    // shut down while paused: the task is dropped unrun, saveState has kept it
                    ((DownloadFutureTask) r).mDropped = true;
                    return;
                }
            }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Also runs for a task dropped while paused, because its run returns without work, so
        // shutting down while paused still empties the set.
        mTasks.remove(r);
        if (!hasTasks() && null != mOnQueueComplete) {
            mOnQueueComplete.onQueueComplete();
        }
    }

    @Override
    public boolean remove(Runnable task) {
        // The base remove only takes tasks still in the queue; a running task stays tracked until
        // afterExecute.
        boolean removed = super.remove(task);
        if (removed) {
            mTasks.remove(task);
        }
        return removed;
    }

    public boolean hasTasks() {
        return !mTasks.isEmpty();
    }

    /** The tasks a worker holds, waiting or running. */
    public Collection<Runnable> getRunningTasks() {
        List<Runnable> running = new ArrayList<>(mTasks);
        // The set minus the queue leaves the tasks a worker holds, including ones waiting in
        // beforeExecute because of a pause.
        running.removeAll(getQueue());
        return running;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isRunning() {
        return !mPaused && !isShutdown();
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }

    public DownloadFutureTask getMetadataDownloadTask(String url) {
        return find(url, null);
    }

    public DownloadFutureTask getVerticalDownloadTask(String url, String link) {
        return find(url, link);
    }

    /** The queued or running task for the issue's metadata (link null) or for one of its verticals. */
    private DownloadFutureTask find(String url, String link) {
        // Iterates a copy because workers remove from mTasks at the same time; the first match is
        // returned.
        for (Runnable r : new ArrayList<>(mTasks)) {
            if (!(r instanceof DownloadFutureTask) || ((DownloadFutureTask) r).isDone()) {
                continue;
            }
            DownloadRunnable runnable = ((DownloadFutureTask) r).getRunnable();
            if (!url.equals(runnable.getIssueUrl())) {
                continue;
            }
            if (null == link ? runnable instanceof MetadataDownloadRunnable
                    : runnable instanceof VerticalDownloadRunnable && link.equals(((VerticalDownloadRunnable) runnable).getVerticalLink())) {
                return (DownloadFutureTask) r;
            }
        }
        return null;
    }
}
