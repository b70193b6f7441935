// Stand-in for the coolerfall download manager: one queued download with its retry and progress settings.
package com.coolerfall.download;

import java.util.concurrent.TimeUnit;

public final class DownloadRequest implements Comparable<DownloadRequest> {

    final String url;
    final int retryTime;
    final long retryIntervalMillis;
    final long progressIntervalMillis;
    final Priority priority;
    final DownloadCallback callback;
    final long sequence;
    int downloadId;
    volatile boolean canceled;

    private static long sSequence;

    private DownloadRequest(Builder b) {
        url = b.url;
        retryTime = b.retryTime;
        retryIntervalMillis = b.retryIntervalMillis;
        progressIntervalMillis = b.progressIntervalMillis;
        priority = b.priority;
        callback = b.callback;
        synchronized (DownloadRequest.class) {
            sequence = sSequence++;
        }
    }

    /** Higher priority first, then in the order added. */
    @Override
    public int compareTo(DownloadRequest other) {
        int byPriority = other.priority.compareTo(priority);
        return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
    }

    public static final class Builder {
        private String url;
        private int retryTime = 1;
        private long retryIntervalMillis = 3000;
        private long progressIntervalMillis = 100;
        private Priority priority = Priority.NORMAL;
        private DownloadCallback callback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
