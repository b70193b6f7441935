// Stand-in for the coolerfall download manager: downloads queued requests by priority into the cache folder, callbacks on the main thread.
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadManager {

    private final Context mContext;
    private final Downloader mDownloader;
    private final Logger mLogger;
    private final ThreadPoolExecutor mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> mRequests = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);

    private DownloadManager(Builder b) {
        mContext = b.context.getApplicationContext();
        mDownloader = b.downloader;
        mLogger = b.logger;
        mExecutor = new ThreadPoolExecutor(b.threadPoolSize, b.threadPoolSize, 0, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    /** Queues a request and returns its id. */
    public int add(final DownloadRequest request) {
        final int id = mNextId.getAndIncrement();
        request.downloadId = id;
        mRequests.put(id, request);
        mExecutor.execute(new Job(request));
        return id;
    }

    public boolean isDownloading(int downloadId) {
        return mRequests.containsKey(downloadId);
    }

    public void cancel(int downloadId) {
        DownloadRequest request = mRequests.remove(downloadId);
        if (request != null) {
            request.canceled = true;
        }
    }

    private void log(String message) {
        if (mLogger != null) {
            mLogger.log(message);
        }
    }

    private void post(Runnable r) {
        mMainHandler.post(r);
    }

    private final class Job implements Runnable, Comparable<Job> {
        final DownloadRequest r;

        Job(DownloadRequest request) {
            r = request;
        }

        @Override
        public int compareTo(Job other) {
            return r.compareTo(other.r);
        }

        @Override
        public void run() {
            final DownloadCallback cb = r.callback;
            int code = 0;
            String message = null;
            for (int attempt = 0; attempt <= r.retryTime && !r.canceled; attempt++) {
                if (attempt > 0) {
                    post(() -> cb.onRetry(r.downloadId));
                    try {
                        Thread.sleep(r.retryIntervalMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Each file goes to the cache folder as download_<id>.tmp, the path onSuccess
                // reports; the coolerfall library writes to the request's destination file path
                // instead.
                File file = new File(mContext.getCacheDir(), "download_" + r.downloadId + ".tmp");
                try (Response response = mDownloader.get(r.url)) {
                    code = response.code();
                    message = response.message();
                    if (!response.isSuccessful()) {
                        log("HTTP " + code + " for " + r.url);
                        if (code < 500) {
                            break;
                        }
                        continue;
                    }
                    ResponseBody body = response.body();
                    final long total = body.contentLength();
                    post(() -> cb.onStart(r.downloadId, total));
                    long written = 0;
                    long lastReport = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            if (r.canceled) {
                                file.delete();
                                return;
                            }
                            out.write(buffer, 0, n);
                            written += n;
                            long now = System.currentTimeMillis();
                            if (now - lastReport >= r.progressIntervalMillis) {
                                lastReport = now;
                                final long soFar = written;
                                post(() -> cb.onProgress(r.downloadId, soFar, total));
                            }
                        }
                    }
                    final long done = written;
                    final String path = file.getAbsolutePath();
                    mRequests.remove(r.downloadId);
                    post(() -> {
                        cb.onProgress(r.downloadId, done, total);
                        cb.onSuccess(r.downloadId, path);
                    });
                    return;
                } catch (IOException e) {
                    file.delete();
                    code = 0;
                    message = e.getMessage();
                    log("Download failed: " + message);
                }
            }
            mRequests.remove(r.downloadId);
            if (!r.canceled) {
                final int status = code;
                final String msg = message;
                post(() -> cb.onFailure(r.downloadId, status, msg));
            }
        }
    }

    public static final class Builder {
        private Context context;
        private Downloader downloader;
        private int threadPoolSize = 3;
        private Logger logger;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
