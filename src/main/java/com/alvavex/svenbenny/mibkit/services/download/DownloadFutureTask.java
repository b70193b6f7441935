package com.alvavex.svenbenny.mibkit.services.download;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;

/**
 * A queued download. The 64-bit priority holds the issue priority in its high half and the
 * resource priority in its low half; the higher priority runs first.
 */
public class DownloadFutureTask extends FutureTask<Void> implements Comparable<DownloadFutureTask> {

    private final DownloadRunnable mRunnable;
    private volatile long mPriority;
    BlockingQueue<Runnable> mQueue;
    volatile boolean mDropped;

    public DownloadFutureTask(DownloadRunnable runnable, long priority) {
        super(runnable, null);
        mRunnable = runnable;
        mPriority = priority;
    }

    @Override
    public void run() {
        if (!mDropped) {
            super.run();
        }
    }

    DownloadRunnable getRunnable() {
        return mRunnable;
    }

    public long getPriority() {
        return mPriority;
    }

    /** A queued task is put back so that the queue orders it by its new priority. */
    public void setPriority(long priority) {
        BlockingQueue<Runnable> queue = mQueue;
        if (null != queue && queue.remove(this)) {
            mPriority = priority;
            queue.add(this);
        } else {
            mPriority = priority;
        }
    }

    public int getIssuePriority() {
        return (int) (mPriority >>> 32);
    }

    public void setIssuePriority(int issuePriority) {
        setPriority(((0xFFFFFFFFL & issuePriority) << 32) | (0xFFFFFFFFL & mPriority));
    }

    @Override
    public int compareTo(DownloadFutureTask other) {
        return Long.compare(other.mPriority, mPriority);
    }
}
