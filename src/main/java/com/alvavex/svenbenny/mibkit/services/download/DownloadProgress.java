package com.alvavex.svenbenny.mibkit.services.download;

/**
 * Bytes done and total of a download; (-1, -1) when nothing is known.
 */
public class DownloadProgress {

    private final long mProgress;
    private final long mTotal;

    public DownloadProgress(long progress, long total) {
        mProgress = progress;
        mTotal = total;
    }

    public long getProgress() {
        return mProgress;
    }

    public long getTotal() {
        return mTotal;
    }
}
