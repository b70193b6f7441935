/*
 * Downloads one issue in the background and hands each stage's result to MIBDownloadService, which
 * receives progress, extraction-start, success and failure reports keyed by the issue URL.
 * doInBackground picks one of three paths. A progressive download fetches the metadata and then
 * each vertical through the service and waits on a semaphore that the listeners release. On Kindle
 * Lollipop an OkHttp download runs, and its callback starts a second AsyncTask to extract the
 * file. Elsewhere the worker blocks while polling the Android system DownloadManager, then
 * extracts. Progress, total, error and cancel reason live in fields shared by the worker thread
 * and the listener callbacks, and saveState and the JSON constructor use the same keys so an
 * unfinished task can be rebuilt.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Priority;
import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadManagerTask;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import de.greenrobot.event.EventBus;

import guru.benson.pinch.ExtendedZipEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters, publishes no AsyncTask progress and returns nothing; every result goes out
 * through calls on mService.
 */
public class IssueDownloadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set only by downloadWithOkHttpForKindleLollipop or, when still unset, by cancelDownload; the
     * progressive and system DownloadManager paths never touch it.
     */
    private DownloadManager mDownloadManager;
    /**
     * The OkHttp id found by the last cancel lookup; when no entry matches it keeps its earlier
     * value, 0 at first.
     */
    private int mDownloadId;
    private final MIBDownloadService mService;
    private final String mIssueUrl;
    private final String mUserAgent;
    private String mDownloadDirectory;
    /**
     * mProgress and mTotal are bytes done and bytes expected for the whole issue; both start at -1
     * in a fresh task, which doInBackground reads as having no saved total, while a restored task
     * carries the saved pair.
     */
    private long mProgress;
    private long mTotal;
    /**
     * 0 means no error; otherwise it holds the code of the last listener that gave up, read by
     * doInBackground after each semaphore wait.
     */
    private int mError;
    /**
     * The metadata download in flight, kept so setPriority can retarget it and an interrupt can
     * cancel it; cleared once the metadata has finished.
     */
    private DownloadFutureTask mMetadataDownloadTask;
    /**
     * Vertical downloads keyed by link; a network retry replaces the entry for its link.
     */
    private HashMap<String, DownloadFutureTask> mVerticalDownloadTasks;
    /**
     * Volatile because cancel(boolean, int) writes it on the caller's thread while the worker
     * reads it when reporting the failure; it stays ERROR_CANCELED unless a reason is given.
     */
    private volatile int mCancelReason;
    /**
     * Volatile because setPriority may run on another thread while listener retries read it.
     */
    private volatile int mPriority;
    /**
     * Picks the extraction branch and the file extension: "pdf", "video" and "grid" each have
     * their own, and anything else is unpacked as a mib archive.
     */
    private String contentType="mib";
    private static final String LOG_TAG = "IssueDownloadTask";
    /**
     * Each listener gets one first attempt plus up to this many retries after network errors.
     */
    private static final int MAX_NETWORK_ERRORS = 5;
    /**
     * These flags and the index are passed unchanged to every metadata, vertical and unpack call;
     * preview on, product preview on, not entitled and an index above 0 together select
     * IssueXmlParser's static link list in doInBackground.
     */
    private boolean mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mAllowProgressive;
    private int mProductPreviewIndex;

    /**
     * Listener for one metadata or vertical download in the progressive path; it folds that
     * download's bytes into the task's aggregate progress and releases one semaphore permit when
     * the download completes or fails without another retry.
     */
    public class ListenerWrapper implements MIBDownloadService.DownloadListener {
        /**
         * The type tells onFailed which kind of download to queue again.
         */
        private static final int METADATA = 0;
        private static final int VERTICAL = 1;
        private final Semaphore mSemaphore;
        private final int mType;
        private final String mVerticalLink;
        /**
         * mProgress is this download's last reported byte count and so its share of the task
         * total; mTotal stays -1 until the first progress callback.
         */
        public long mProgress = 0, mTotal = -1;
        private int mNetworkErrors;

        /**
         * Used for the metadata download, so the link stays null.
         */
        public ListenerWrapper(final Semaphore semaphore, final int type) {
            mSemaphore = semaphore;
            mType = type;
            mVerticalLink = null;
        }

        /**
         * Used for vertical downloads; the link is needed to queue the same vertical again after a
         * network error.
         */
        public ListenerWrapper(final Semaphore semaphore, final String verticalLink) {
            mSemaphore = semaphore;
            mType = VERTICAL;
            mVerticalLink = verticalLink;
        }

        @Override
        public void onComplete(final String url) {
            // Once the task is cancelled the call ends here, adding no bytes and releasing no
            // permit.
            if (isCancelled()) {
                return;
            }
            // The top-up runs only after a progress callback gave a total; for example a total of
            // 800 with 750 last reported adds the missing 50 bytes to the aggregate.
            if (mTotal != -1) {
                if (mProgress != mTotal) {
                    // Account for the bytes not yet reported by progress callbacks
                    IssueDownloadTask.this.mProgress = IssueDownloadTask.this.mProgress + (mTotal - mProgress);
                    mService.onIssueProgress(mIssueUrl, IssueDownloadTask.this.mProgress,
                            IssueDownloadTask.this.mTotal);
                }
            }
            // The permit wakes doInBackground, which waits for one permit for the metadata or one
            // per vertical.
            mSemaphore.release();
        }

        @Override
        public void onFailed(final String url, final int error) {
            // Everything this download added is taken back, since a requeued download reports from
            // zero; an aggregate of 5000 with 1200 from this listener drops to 3800.
            IssueDownloadTask.this.mProgress = IssueDownloadTask.this.mProgress - mProgress;
            mProgress = 0;
            if (error == MIBDownloadService.ERROR_NETWORK) {
                // Network errors reuse this listener, so the counter carries over between
                // attempts; the sixth network failure, like any other error, falls through to
                // record the error.
                if (mNetworkErrors < MAX_NETWORK_ERRORS) {
                    ++mNetworkErrors;
                    if (mType == METADATA) {
                        // The retry reads mPriority now, so a priority changed by setPriority
                        // applies, and replacing the field keeps setPriority and interrupt
                        // cancellation pointed at the live download.
                        mMetadataDownloadTask = mService.downloadMetadata(mIssueUrl, mUserAgent,
                                mDownloadDirectory, this, mPriority,mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex);
                    } else if (mType == VERTICAL) {
                        mVerticalDownloadTasks.put(mVerticalLink, mService.downloadVertical(mIssueUrl,
                                mUserAgent, mDownloadDirectory, mVerticalLink, this, mPriority,mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex));
                    }
                    // No permit is released here, so the waiting thread keeps waiting for the
                    // requeued download.
                    return;
                }
            }
            // There is one error slot, so when several verticals fail the last to report wins;
            // doInBackground checks it after the wait.
            mError = error;
            mSemaphore.release();
        }

        @Override
        public void onProgress(final String url, final long progress, final long total) {
            // A repeat of the same byte count changes nothing and is dropped.
            if (progress == mProgress || isCancelled()) {
                return;
            }
            // A lower count means the download restarted, so its earlier share is removed first:
            // an aggregate of 1000 with 300 from here and a new report of 100 gives 700, then 800
            // after the next step.
            if (progress < mProgress) {
                IssueDownloadTask.this.mProgress = IssueDownloadTask.this.mProgress - mProgress;
                mProgress = 0;
            }
            // Only the change since the last report is added: an aggregate of 1000, this download
            // at 300 and a new report of 500 give 1200.
            IssueDownloadTask.this.mProgress = IssueDownloadTask.this.mProgress + progress - mProgress;
            mService.onIssueProgress(mIssueUrl, IssueDownloadTask.this.mProgress,
                    IssueDownloadTask.this.mTotal);
            // Stored after reporting so the next call measures its change from this value.
            mProgress = progress;
            mTotal = total;
        }
    }

    /**
     * Starts a fresh task with progress and total at -1 and registers with EventBus so
     * onEventMainThread receives cancel events.
     */
    public IssueDownloadTask(final MIBDownloadService service,
                             final String issueUrl, final String userAgent, final String dir,
                             final int priority, final String contentType,boolean mPreviewEnabled,boolean mProductPreviewEnabled,boolean mIsProductEntitled,int mProductPreviewIndex,boolean mAllowProgressive) {
        mService = service;
        mIssueUrl = issueUrl;
        mUserAgent = userAgent;
        mDownloadDirectory = dir;
        mProgress = -1;
        mTotal = -1;
        mError = 0;
        mPriority = priority;
        mVerticalDownloadTasks = new HashMap<String, DownloadFutureTask>();
        // ERROR_CANCELED is the reason reported when cancel(boolean) is called directly without a
        // reason.
        mCancelReason = MIBDownloadService.ERROR_CANCELED;
        this.contentType = contentType;
        this.mPreviewEnabled = mPreviewEnabled;
        this.mProductPreviewEnabled = mProductPreviewEnabled;
        this.mIsProductEntitled = mIsProductEntitled;
        this.mProductPreviewIndex = mProductPreviewIndex;
        this.mAllowProgressive = mAllowProgressive;
        EventBus.getDefault().register(this);
    }

    /**
     * Rebuilds a task from the keys written by saveState. This task is not registered with
     * EventBus.
     */
    public IssueDownloadTask(final MIBDownloadService service, final JSONObject data) throws JSONException {
        mService = service;
        mIssueUrl = data.getString("issue_url");
        mUserAgent = data.getString("user_agent");
        mDownloadDirectory = data.getString("download_dir");
        final JSONObject progress = data.getJSONObject("progress");
        // A restored total other than -1 makes doInBackground compare it with the newly computed
        // issue size.
        mProgress = progress.getLong("progress");
        mTotal = progress.getLong("total");
        mError = 0;
        mPriority = data.getInt("priority");
        mVerticalDownloadTasks = new HashMap<String, DownloadFutureTask>();
        mCancelReason = MIBDownloadService.ERROR_CANCELED;
        // The field initializer has already set contentType to "mib", so a state saved without the
        // key restores as mib; missing flags restore as false and a missing preview index as 0.
        contentType = data.optString("content_type", contentType);
        mPreviewEnabled = data.optBoolean("preview_enabled");
        mProductPreviewEnabled = data.optBoolean("product_preview_enabled");
        mIsProductEntitled = data.optBoolean("is_product_entitled");
        mProductPreviewIndex = data.optInt("product_preview_index");
        mAllowProgressive = data.optBoolean("allow_progressive");
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * A snapshot of the two fields; before a fresh task starts, both values are -1.
     */
    public DownloadProgress getProgress() {
        return new DownloadProgress(mProgress, mTotal);
    }

    /**
     * The reason is written before AsyncTask.cancel, and the field is volatile, so any thread that
     * sees isCancelled() return true also reads this reason for its failure report.
     */
    public final boolean cancel(final boolean interrupt, final int reason) {
        mCancelReason = reason;
        return cancel(interrupt);
    }

    /**
     * Receives the events of the single OkHttp download started on Kindle Lollipop; its calls go
     * straight to the service and leave mProgress and mTotal unchanged, so getProgress and
     * saveState still show the starting values.
     */
    public class Callback implements DownloadCallback {

        private Callback() {
        }

        @Override
        public void onStart(int downloadId, long totalBytes) {

        }

        @SuppressLint("onProgress")
        @Override
        public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
            // Reports this file's own byte counts directly as the issue progress.
            mService.onIssueProgress(mIssueUrl,bytesWritten,totalBytes);
        }

        @Override
        public void onSuccess(int downloadId, String filePath) {
            // The downloader's file is moved into the app's external Downloads folder under
            // getFilenameForDownload's name, and extraction then reads it from there.
            File tempFile = new File(filePath);
            File newFile = new File(mService.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getFilenameForDownload());
            MIBUtils.renameFile(tempFile, newFile);
            // Extraction runs on a separate AsyncTask because this task's doInBackground returned
            // as soon as the request was queued.
            new TaskSuccessDownloadKindleMib().execute(new TaskBackGroundDownloadKindleMib(downloadId, newFile.getPath()));
        }

        @Override
        public void onFailure(int downloadId, int statusCode, String errMsg) {
            // The failed id is cancelled in the manager before the service hears of the failure;
            // statusCode is passed on as the error code.
            getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
            mService.onIssueDownloadFailed(mIssueUrl,statusCode);
        }

        @Override
        public void onRetry(int downloadId) {
            LogUtils.d(LOG_TAG, "retry downloadId: " + downloadId);
        }
    }

    /**
     * Looks up the OkHttp id saved under the argument's cancel key, drops that entry, cancels the
     * download if it is still running, then removes the issue from the service and shows a
     * user-canceled failure. The argument only picks the map entry; the removal and the notice use
     * this task's own URL.
     */
    public void cancelDownload(String issueUrl) {
        // Only the first matching entry is taken, and it is removed through the iterator so the
        // map can be changed while it is walked.
        Set<Map.Entry<String, Integer>> entries = CancelDownloadSingleton.getInstance().getDownloadIds().entrySet();
        for (Iterator<Map.Entry<String, Integer>> it = entries.iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> entry = it.next();
            if (entry.getKey().equals(getCancelKey(issueUrl))) {
                mDownloadId = entry.getValue();
                it.remove();
                break;
            }
        }
        // A task whose manager was never set fetches the shared OkHttp manager here so the cancel
        // call has a target.
        if (mDownloadManager == null) {
            mDownloadManager = DownloadManagerOkHttpSingleTon.getInstance(mUserAgent, mService.getApplicationContext()).getService();
        }

        if (mDownloadManager.isDownloading(mDownloadId)) {
            mDownloadManager.cancel(mDownloadId);
        }
        mService.removeIssueDownload(mIssueUrl);
        mService.changeNotificationIssueDownloadFailed(mIssueUrl,MIBDownloadService.ERROR_USER_CANCELED);

    }

    /**
     * EventBus calls this on the main thread for every CancelDownloadMibEvent. Only cancel task 1
     * for this task's issue on Kindle Lollipop is handled.
     */
    public void onEventMainThread(CancelDownloadMibEvent event) {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop() && event.getCancelTask() == 1 && getCancelKey(mIssueUrl).equals(event.getIssueUrlKey())) {
            Set<Map.Entry<String, Integer>> entries = CancelDownloadSingleton.getInstance().getDownloadIds().entrySet();
            for (Iterator<Map.Entry<String, Integer>> it = entries.iterator(); it.hasNext(); ) {
                Map.Entry<String, Integer> entry = it.next();
                if (entry.getKey().equals(event.getIssueUrlKey())) {
                    mDownloadId = entry.getValue();
                    it.remove();
                    break;
                }

            }
            // Unlike cancelDownload, this uses mDownloadManager as already set when the OkHttp
            // download was queued, and it leaves the issue registered with the service.
            if (mDownloadManager.isDownloading(mDownloadId)) {
                mDownloadManager.cancel(mDownloadId);
            }
            mService.changeNotificationIssueDownloadFailed(mIssueUrl,MIBDownloadService.ERROR_USER_CANCELED);
        }

    }

    /** Session URLs are tracked without their query string. */
    private static String getCancelKey(String issueUrl) {
        // A URL a/b?session_token=t gives the key a/b; a URL with session_token but no '?' makes
        // indexOf return -1 and substring throw.
        return issueUrl.indexOf("session_token") != -1 ? issueUrl.substring(0, issueUrl.indexOf("?")) : issueUrl;
    }

    /**
     * Queues the issue with the shared OkHttp download manager and returns at once; completion and
     * failure arrive later through Callback.
     */
    public void downloadWithOkHttpForKindleLollipop( ) {
        mDownloadManager = DownloadManagerOkHttpSingleTon.getInstance(mUserAgent, mService.getApplicationContext()).getService();
        // Up to five retries three seconds apart, with progress callbacks spaced one second apart.
        DownloadRequest request = new DownloadRequest.Builder().url(mIssueUrl)
                .retryTime(5)
                .retryInterval(3, TimeUnit.SECONDS)
                .progressInterval(1, TimeUnit.SECONDS)
                .priority(Priority.HIGH)
                .downloadCallback(new Callback())
                .build();
        // The id is stored under the same key getCancelKey produces, so cancelDownload and
        // onEventMainThread can find it.
        int downloadId = mDownloadManager.add(request);
        // Session URLs are tracked without their query string
        if (mIssueUrl.indexOf("session_token") != -1) {
            String issueUrlKey = mIssueUrl.substring(0, mIssueUrl.indexOf("?"));
            CancelDownloadSingleton.getInstance().addDownloadId(issueUrlKey, downloadId);
        } else {
            CancelDownloadSingleton.getInstance().addDownloadId(mIssueUrl, downloadId);
        }

    }

    /**
     * Extracts the file of a finished OkHttp download on a worker thread, then clears the issue's
     * bookkeeping on the main thread. It follows the extraction steps of
     * downloadWithDownloadManager but cancels the OkHttp id where that method removes the system
     * download.
     */
    public class TaskSuccessDownloadKindleMib extends AsyncTask<TaskBackGroundDownloadKindleMib, Void, TaskPostDownloadKindleMib> {

        private TaskSuccessDownloadKindleMib() {
        }

        @Override
        public TaskPostDownloadKindleMib doInBackground(TaskBackGroundDownloadKindleMib... downloads) {
            // Only the first holder is read; Callback.onSuccess passes exactly one.
            final int downloadId = downloads[0].mDownloadId;
            final String filePath = downloads[0].mFilePath;
            final File copyFrom = new File(filePath);
            // A missing file is reported as ERROR_UNKNOWN, and the null result makes onPostExecute
            // skip the success steps.
            if (!copyFrom.exists()) {
                getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
                mService.onIssueDownloadFailed(getIssueUrlOf(IssueDownloadTask.this),MIBDownloadService.ERROR_UNKNOWN);
                return null;
            }
            // A pdf is copied to <dir>/data and, on Lollipop and later, its content is unpacked
            // there; below Lollipop only the copy is made.
            if(getContentType(IssueDownloadTask.this).equals("pdf")) {
                try {
                    getService(IssueDownloadTask.this).onIssueExtractionStarted(getIssueUrlOf(IssueDownloadTask.this));

                    String unzipPdfPath=getDownloadDirectory(IssueDownloadTask.this)+"/data";
                    FileUtils.copyFile(copyFrom, new File(unzipPdfPath));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        new PDFContentUnziper(unzipPdfPath,getService(IssueDownloadTask.this).getApplicationContext()).unZipPDF(getDownloadDirectory(IssueDownloadTask.this));
                    }
                } catch (IOException exception) {
                    LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                    getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
                    FileUtils.deleteQuietly(new File(getDownloadDirectory(IssueDownloadTask.this)));
                    getService(IssueDownloadTask.this).onIssueDownloadFailed(getIssueUrlOf(IssueDownloadTask.this),MIBDownloadService.ERROR_CORRUPTED_DATA);
                    return null;
                }
            }else if(getContentType(IssueDownloadTask.this).equals("video")) {
                // A video is copied as it is to <dir>/data with no unpacking.
                String extractedFilePath = getDownloadDirectory(IssueDownloadTask.this) + "/data";
                getService(IssueDownloadTask.this).onIssueExtractionStarted(getIssueUrlOf(IssueDownloadTask.this));
                try {
                    FileUtils.copyFile(copyFrom, new File(extractedFilePath));
                } catch (IOException exception) {
                    LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                    getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
                    FileUtils.deleteQuietly(new File(getDownloadDirectory(IssueDownloadTask.this)));
                    getService(IssueDownloadTask.this).onIssueDownloadFailed(getIssueUrlOf(IssueDownloadTask.this),MIBDownloadService.ERROR_CORRUPTED_DATA);
                    return null;
                }

            }else if(getContentType(IssueDownloadTask.this).equals("grid")) {
                try {
                    getService(IssueDownloadTask.this).onIssueExtractionStarted(getIssueUrlOf(IssueDownloadTask.this));
                    Unziper.unzip(copyFrom, getDownloadDirectory(IssueDownloadTask.this), getService(IssueDownloadTask.this).getApplicationContext(),isPreviewEnabled(IssueDownloadTask.this),isProductPreviewEnabled(IssueDownloadTask.this),isProductEntitled(IssueDownloadTask.this),getProductPreviewIndex(IssueDownloadTask.this));
                } catch (InterruptedException exception) {
                    LogUtils.w(LOG_TAG, "Issue extraction canceled", exception);
                    getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
                    FileUtils.deleteQuietly(new File(getDownloadDirectory(IssueDownloadTask.this)));
                    getService(IssueDownloadTask.this).onIssueDownloadFailed(getIssueUrlOf(IssueDownloadTask.this),getCancelReason(IssueDownloadTask.this));
                    return null;
                } catch (ArchiveException | IOException exception) {
                    LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                    getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
                    FileUtils.deleteQuietly(new File(getDownloadDirectory(IssueDownloadTask.this)));
                    getService(IssueDownloadTask.this).onIssueDownloadFailed(getIssueUrlOf(IssueDownloadTask.this),MIBDownloadService.ERROR_CORRUPTED_DATA);
                    return null;
                }
            }else {
                try {
                    getService(IssueDownloadTask.this).onIssueExtractionStarted(getIssueUrlOf(IssueDownloadTask.this));
                    Unziper.unzip(copyFrom, getDownloadDirectory(IssueDownloadTask.this), getService(IssueDownloadTask.this).getApplicationContext(),isPreviewEnabled(IssueDownloadTask.this),isProductPreviewEnabled(IssueDownloadTask.this),isProductEntitled(IssueDownloadTask.this),getProductPreviewIndex(IssueDownloadTask.this));
                    // Each subdirectory of <dir>/verticals unpacked from the archive is passed to
                    // the service to get a download marker.
                    MIBDownloadService.createVerticalDownloadMarkers(new File(getDownloadDirectory(IssueDownloadTask.this), "verticals").listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    }));
                } catch (InterruptedException exception) {
                    LogUtils.w(LOG_TAG, "Issue extraction canceled", exception);
                    getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
                    FileUtils.deleteQuietly(new File(getDownloadDirectory(IssueDownloadTask.this)));
                    getService(IssueDownloadTask.this).onIssueDownloadFailed(getIssueUrlOf(IssueDownloadTask.this),getCancelReason(IssueDownloadTask.this));
                    return null;
                } catch (ArchiveException | IOException exception) {
                    LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                    getDownloadManager(IssueDownloadTask.this).cancel(downloadId);
                    FileUtils.deleteQuietly(new File(getDownloadDirectory(IssueDownloadTask.this)));
                    getService(IssueDownloadTask.this).onIssueDownloadFailed(getIssueUrlOf(IssueDownloadTask.this),MIBDownloadService.ERROR_CORRUPTED_DATA);
                    return null;
                }
            }
            // The holder carries the id and the temporary file path to onPostExecute for cleanup.
            return new TaskPostDownloadKindleMib(downloadId, filePath);

        }

        @Override
        public void onPostExecute(TaskPostDownloadKindleMib taskPostDownloadKindleMib) {
            super.onPostExecute(taskPostDownloadKindleMib);
            // These two steps run after success and failure alike, so the service entry and the
            // EventBus registration are released in both cases.
            getService(IssueDownloadTask.this).removeIssueDownload(getIssueUrlOf(IssueDownloadTask.this));
            EventBus.getDefault().unregister(IssueDownloadTask.this);
            // The failure was already reported in doInBackground
            if (taskPostDownloadKindleMib == null) {
                return;
            }
            // After success the finished id is cancelled in the manager, the service is told, and
            // the temporary file in Downloads is deleted; the copied or extracted data in the
            // issue directory stays.
            getDownloadManager(IssueDownloadTask.this).cancel(taskPostDownloadKindleMib.mDownloadId);
            getService(IssueDownloadTask.this).onIssueDownloaded(getIssueUrlOf(IssueDownloadTask.this));
            FileUtils.deleteQuietly(new File(taskPostDownloadKindleMib.mFilePath));
            CancelDownloadSingleton.getInstance().setShowArchiveButton(1);
            // The singleton entry is removed under the same key getCancelKey gives, so a later
            // cancel finds nothing for this issue.
            if (getIssueUrlOf(IssueDownloadTask.this).indexOf("session_token") != -1) {
                String issueUrlKey = getIssueUrlOf(IssueDownloadTask.this).substring(0, getIssueUrlOf(IssueDownloadTask.this).indexOf("?"));
                for (Iterator<Map.Entry<String, Integer>> it = CancelDownloadSingleton.getInstance().getDownloadIds().entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Integer> entry = it.next();
                    if (entry.getKey().equals(issueUrlKey)) {
                        it.remove();
                        break;
                    }

                }
            } else {
                for (Iterator<Map.Entry<String, Integer>> it = CancelDownloadSingleton.getInstance().getDownloadIds().entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Integer> entry = it.next();
                    if (entry.getKey().equals(getIssueUrlOf(IssueDownloadTask.this))) {
                        it.remove();
                        break;
                    }

                }
            }

        }
    }

    /**
     * Extraction result: the OkHttp id and the temporary file path, both needed for cleanup on the
     * main thread.
     */
    public class TaskPostDownloadKindleMib {
        public int mDownloadId;
        public String mFilePath;

        public TaskPostDownloadKindleMib(int downloadId, String filePath) {
            mDownloadId = downloadId;
            this.mFilePath = filePath;
        }
    }

    /**
     * Input for TaskSuccessDownloadKindleMib, built by Callback.onSuccess with the id and the
     * renamed file's path.
     */
    public class TaskBackGroundDownloadKindleMib {
        public int mDownloadId;
        public String mFilePath;

        public TaskBackGroundDownloadKindleMib(int downloadId, String filePath) {
            mDownloadId = downloadId;
            this.mFilePath = filePath;
        }
    }

    /**
     * Names the temporary file after the URL's hash with a leading dot and an extension chosen by
     * contentType, and a null or unknown type gives .mib. A hash of -42 with "pdf" gives
     * .download_-42.pdf, and the same URL always gets the same name.
     */
    public String getFilenameForDownload() {
        if(contentType != null && contentType.equals("pdf")) {
            return ".download_" + mIssueUrl.hashCode()+".pdf";
        }else if(contentType != null && contentType.equals("video")) {
            return ".download_" + mIssueUrl.hashCode()+".mp4";
        }else if(contentType != null && contentType.equals("grid")) {
            return ".download_" + mIssueUrl.hashCode()+".grid";
        }
        return ".download_" + mIssueUrl.hashCode()+".mib";
    }

    /**
     * Blocks the worker thread while polling the system DownloadManager, then extracts the file
     * into mDownloadDirectory. The id is kept in SharedPreferences under the issue URL, so a later
     * task for the same URL resumes polling the queued download instead of enqueuing it again.
     */
    public void downloadWithDownloadManager() {
        final SharedPreferences preferences = mService.getSharedPreferences("IssueDownloadTask.downloadIds", Context.MODE_PRIVATE);
        long downloadId = preferences.getLong(mIssueUrl, -1);
        final android.app.DownloadManager downloadManager = (android.app.DownloadManager) mService.getSystemService(Context.DOWNLOAD_SERVICE);

        // -1 is the default when no id was saved, so only then is a new request queued.
        if (downloadId == -1) {
            // Session URLs are recorded in CancelDownloadManagerTask, and the matching entry is
            // removed after a successful extraction at the end of this method.
            if (mIssueUrl.indexOf("session_token") != -1) {
                CancelDownloadManagerTask.getInstance().addIssueUrl(mIssueUrl);
            }
            final android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(mIssueUrl));

            // The download is hidden from notifications and from the Downloads app and is saved in
            // the app's external Downloads folder under getFilenameForDownload's name.
            request.addRequestHeader("User-agent", mUserAgent)
                    .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_HIDDEN)
                    .setVisibleInDownloadsUi(false)
                    .setDestinationInExternalFilesDir(mService, Environment.DIRECTORY_DOWNLOADS, getFilenameForDownload());

            downloadId = downloadManager.enqueue(request);
            // Saved at once so a later task for the same URL can reattach to this id.
            preferences.edit().putLong(mIssueUrl, downloadId).apply();
        }
        String filePath = null;
        boolean finished = false;
        boolean hadError = false;
        int issueDownloadError = 0;
        // Until the first poll, the status counts as pending.
        int status = android.app.DownloadManager.STATUS_PENDING;
        final android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();

        // The query is built once and reused on every poll.
        query.setFilterById(downloadId);
        // Poll the system download manager until the download ends
        while (!finished) {
            final Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                mProgress = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                mTotal = cursor.getLong(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                status = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS));
                issueDownloadError = cursor.getInt(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_REASON));
                // Before Android N the local file name column gives the path; from N on the local
                // URI is read and turned into an absolute path, and a null URI leaves filePath
                // null, which is reported as ERROR_UNKNOWN after the loop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_FILENAME));
                } else {
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI));
                    if (filePath != null) {
                        filePath = new File(Uri.parse(filePath).getPath()).getAbsolutePath();
                    }
                }
            } else {
                // The row is gone, e.g. removed outside the app, so the download has failed.
                status = android.app.DownloadManager.STATUS_FAILED;
            }
            cursor.close();

            // Pending, running and paused only forward progress; success and failure end the loop,
            // and any other status also ends it with hadError left false.
            switch (status) {
                case android.app.DownloadManager.STATUS_PENDING:
                case android.app.DownloadManager.STATUS_RUNNING:
                case android.app.DownloadManager.STATUS_PAUSED:
                    mService.onIssueProgress(mIssueUrl, mProgress, mTotal);
                    break;
                case android.app.DownloadManager.STATUS_SUCCESSFUL:
                    finished = true;
                    break;
                case android.app.DownloadManager.STATUS_FAILED:
                    finished = true;
                    hadError = true;
                    break;
                default:
                    finished = true;
                    break;
            }

            try {
                // The download is polled twice a second. An interrupt during the wait that no
                // cancel caused becomes a cancellation with reason 4.
                Thread.sleep(500);
            } catch (final InterruptedException exception) {
                LogUtils.w(LOG_TAG, "Issue download interrupted: ", exception);
                if (!isCancelled()) {
                    cancel(false, MIBDownloadService.ERROR_CANCELED);
                }
            }

            // A cancel seen after any poll, even the last one, ends here. Only a user cancel
            // removes the saved id and the system download; any other reason keeps both, so a
            // later task for the URL can reattach.
            if (isCancelled()) {
                if (mCancelReason == MIBDownloadService.ERROR_USER_CANCELED) {
                    preferences.edit().remove(mIssueUrl).apply();
                    downloadManager.remove(downloadId);
                }
                mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                return;
            }
        }

        // The loop ended without a cancel, so the saved id is no longer needed for either outcome.
        preferences.edit().remove(mIssueUrl).apply();
        if (hadError) {
            // The failed download is removed, then COLUMN_REASON is mapped to the service's own
            // codes; any other reason, such as a plain HTTP status, becomes ERROR_UNKNOWN.
            downloadManager.remove(downloadId);
            int error;
            switch (issueDownloadError) {
                case android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    error = MIBDownloadService.ERROR_UNHANDLED_HTTP_CODE;
                    break;
                case android.app.DownloadManager.ERROR_HTTP_DATA_ERROR:
                    error = MIBDownloadService.ERROR_HTTP_DATA_ERROR;
                    break;
                case android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    error = MIBDownloadService.ERROR_TOO_MANY_REDIRECTS;
                    break;
                case android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    error = MIBDownloadService.ERROR_INSUFFICIENT_SPACE;
                    break;
                case android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    error = MIBDownloadService.ERROR_DEVICE_NOT_FOUND;
                    break;
                case android.app.DownloadManager.ERROR_CANNOT_RESUME:
                    error = MIBDownloadService.ERROR_CANNOT_RESUME;
                    break;
                case android.app.DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    error = MIBDownloadService.ERROR_FILE_ALREADY_EXISTS;
                    break;
                default:
                    error = MIBDownloadService.ERROR_UNKNOWN;
                    break;
            }
            mService.onIssueDownloadFailed(mIssueUrl, error);
            return;
        }

        // A finished row that gave no file path cannot be extracted.
        if (filePath == null) {
            downloadManager.remove(downloadId);
            mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_UNKNOWN);
            return;
        }

        final File copyFrom = new File(filePath);
        if (!copyFrom.exists()) {
            downloadManager.remove(downloadId);
            mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_UNKNOWN);
            return;
        }
        // The branches match TaskSuccessDownloadKindleMib: pdf and video are copied to <dir>/data,
        // grid and mib are unpacked, and each failure removes the system download, deletes the
        // whole issue directory and reports an error.
        if(contentType.equals("pdf")) {
            try {
                mService.onIssueExtractionStarted(mIssueUrl);
                String unzipPdfPath=mDownloadDirectory+ "/data";
                FileUtils.copyFile(copyFrom, new File(unzipPdfPath));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new PDFContentUnziper(unzipPdfPath,mService.getApplicationContext()).unZipPDF(mDownloadDirectory);
                }
            } catch (IOException exception) {
                LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(mDownloadDirectory));
                mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_CORRUPTED_DATA);
                return;
            }
        }else if(contentType.equals("video")) {
            String extractedFilePath = mDownloadDirectory + "/data";
            mService.onIssueExtractionStarted(mIssueUrl);
            try {
                FileUtils.copyFile(copyFrom, new File(extractedFilePath));
            } catch (IOException exception) {
                LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(mDownloadDirectory));
                mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_CORRUPTED_DATA);
                return;
            }

        }else if(contentType.equals("grid")) {
            try {
                mService.onIssueExtractionStarted(mIssueUrl);
                Unziper.unzip(copyFrom, mDownloadDirectory, mService.getApplicationContext(),mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex);
            } catch (InterruptedException exception) {
                LogUtils.w(LOG_TAG, "Issue extraction canceled", exception);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(mDownloadDirectory));
                // An interrupted unpack reports mCancelReason, so a reason given through
                // cancel(boolean, int) reaches the failure report.
                mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                return;
            } catch (ArchiveException | IOException exception) {
                LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(mDownloadDirectory));
                mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_CORRUPTED_DATA);
                return;
            }
        }else {
            try {
                mService.onIssueExtractionStarted(mIssueUrl);
                Unziper.unzip(copyFrom, mDownloadDirectory, mService.getApplicationContext(),mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex);
                MIBDownloadService.createVerticalDownloadMarkers(new File(mDownloadDirectory, "verticals").listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                }));
            } catch (InterruptedException exception) {
                LogUtils.w(LOG_TAG, "Issue extraction canceled", exception);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(mDownloadDirectory));
                mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                return;
            } catch (ArchiveException | IOException exception) {
                LogUtils.w(LOG_TAG, "Issue extraction failed", exception);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(mDownloadDirectory));
                mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_CORRUPTED_DATA);
                return;
            }
        }
        // Removing the system download after extraction also deletes its file from the Downloads
        // folder.
        downloadManager.remove(downloadId);
        mService.onIssueDownloaded(mIssueUrl);
        // Only the first entry equal to this URL is removed; the list receives only URLs with
        // session_token, so other URLs match nothing.
        if(CancelDownloadManagerTask.getInstance().getIssueUrls().size()>0){
            for(int i = 0; i< CancelDownloadManagerTask.getInstance().getIssueUrls().size(); i++){
                if(CancelDownloadManagerTask.getInstance().getIssueUrls().get(i).equals(mIssueUrl)){
                    CancelDownloadManagerTask.getInstance().getIssueUrls().remove(i);
                    break;

                }
            }

        }

    }

    /**
     * Runs on the AsyncTask worker thread, and a cancel before start is reported at once. The
     * first progress report has total -1 because no sizes are known yet.
     */
    @Override
    public Void doInBackground(Void... params) {
        if (isCancelled()) {
            mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
            return null;
        }

        mService.onIssueProgress(mIssueUrl, 0, -1);
        // The progressive path runs when this task or the service allows it and the service finds
        // the issue progressive; otherwise a single whole-file download is made.
        if ((mAllowProgressive || mService.isProgressiveDownloadAllowed()) &&
                mService.isIssueProgressive(mIssueUrl, mUserAgent)) {
            final IssueDirectory directory = mService.getIssueDirectory(mIssueUrl, mUserAgent);
            // Without the remote archive's directory no sizes are known, so the task fails with
            // ERROR_PINCH.
            if (directory == null) {
                LogUtils.e(LOG_TAG, "Directory is null");
                mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_PINCH);
                return null;
            }

            // The total counts the issue XML, then either the metadata zip or, when there is none,
            // every vertical XML and thumbnail, plus every vertical asset: XML 2000, metadata
            // 30000 and assets of 100000 and 50000 give 182000 bytes.
            long total = directory.mIssueXml.getSize();
            if (directory.mMetadataZip != null) {
                total = total + directory.mMetadataZip.getSize();
            } else {
                for (final ExtendedZipEntry entry : directory.mVerticalXmls.values()) {
                    total = total + entry.getSize();
                }
                for (final ExtendedZipEntry entry : directory.mThumbnails) {
                    total = total + entry.getSize();
                }
            }
            for (final ArrayList<ExtendedZipEntry> files : directory.mVerticalAssets.values()) {
                for (final ExtendedZipEntry entry : files) {
                    total = total + entry.getSize();
                }
            }

            // A restored task already carries a saved total, and a freshly computed size that
            // differs from it is reported as failure 5 and stops. A fresh task, with total -1,
            // starts counting from zero here.
            if (mTotal != -1) {
                if (mTotal != total) {
                    mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_CORRUPTED_DATA);
                    return null;
                }
            } else {
                mProgress = 0;
                mTotal = total;
            }
            // Only the bytes still missing must fit: a restored task at 60000 of 182000 needs
            // 122000 free bytes on external storage.
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!MIBDownloadService.isSpaceAvailable(path, mTotal - mProgress)) {
                mService.onIssueDownloadFailed(mIssueUrl, MIBDownloadService.ERROR_INSUFFICIENT_SPACE);
                return null;
            }

            if (isCancelled()) {
                mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                return null;
            }
            mService.onIssueProgress(mIssueUrl, mProgress, mTotal);

            // Starts with no permits; a ListenerWrapper releases one when its download completes
            // or fails without retry, and the waits below take one for the metadata and one per
            // vertical.
            final Semaphore semaphore = new Semaphore(0);

            // Metadata already on disk is not fetched again; otherwise the worker blocks until the
            // metadata listener releases a permit.
            if (!MIBDownloadService.isMetadataDownloaded(mDownloadDirectory,mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex)) {
                mMetadataDownloadTask = mService.downloadMetadata(mIssueUrl, mUserAgent, mDownloadDirectory, new ListenerWrapper(semaphore, ListenerWrapper.METADATA), mPriority,mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex);
                try {
                    semaphore.acquire();
                } catch (final InterruptedException exception) {
                    LogUtils.e(LOG_TAG, "Issue download interrupted", exception);
                    mMetadataDownloadTask.cancel(false);
                    mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                    mService.stopSelf();
                    return null;
                }
                if (mError != 0) {
                    mService.onIssueDownloadFailed(mIssueUrl, mError);
                    return null;
                }
                // Cleared so setPriority no longer touches a finished download.
                mMetadataDownloadTask = null;
            }

            if (isCancelled()) {
                mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                return null;
            }

            // In a product preview without entitlement, the links come from IssueXmlParser's
            // static list; otherwise they are read from issue.xml in the download directory. Each
            // vertical gets its own listener on the shared semaphore and the extra argument size -
            // i, so with three links the first gets 3 and the last 1.
            if(mPreviewEnabled && mProductPreviewEnabled && !mIsProductEntitled && mProductPreviewIndex > 0) {
                for (int i = 0; i < IssueXmlParser.getVerticalLinks().size(); i++) {
                    String link = (String) IssueXmlParser.getVerticalLinks().get(i);
                    mVerticalDownloadTasks.put(link, mService.downloadVertical(mIssueUrl, mUserAgent, mDownloadDirectory, link, new ListenerWrapper(semaphore, link), mPriority, IssueXmlParser.getVerticalLinks().size() - i,mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex));
                }

                try {
                    // Waits for one permit per link; with no links the wait returns at once.
                    semaphore.acquire(IssueXmlParser.getVerticalLinks().size());
                } catch (final InterruptedException exception) {
                    LogUtils.w(LOG_TAG, "Issue download interrupted", exception);
                    for (final DownloadFutureTask future : mVerticalDownloadTasks.values()) {
                        future.cancel(false);
                    }
                    mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                    mService.stopSelf();
                    return null;
                }
            }else {
                // A separator is added only when the directory path lacks a trailing one, so both
                // forms reach the same issue.xml.
                List<String> verticalLinks = MIBDownloadService.getVerticalLinks(new File(mDownloadDirectory + ((mDownloadDirectory.endsWith(File.separator)) ? "" : File.separator) + "issue.xml"), true);
                for (int i = 0; i < verticalLinks.size(); i++) {
                    String link = verticalLinks.get(i);
                    mVerticalDownloadTasks.put(link, mService.downloadVertical(mIssueUrl, mUserAgent, mDownloadDirectory, link, new ListenerWrapper(semaphore, link), mPriority, verticalLinks.size() - i,mPreviewEnabled,mProductPreviewEnabled,mIsProductEntitled,mProductPreviewIndex));
                }
                try {
                    semaphore.acquire(verticalLinks.size());
                } catch (final InterruptedException exception) {
                    LogUtils.w(LOG_TAG, "Issue download interrupted", exception);
                    for (final DownloadFutureTask future : mVerticalDownloadTasks.values()) {
                        future.cancel(false);
                    }
                    mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                    mService.stopSelf();
                    return null;
                }
            }

            // Any vertical that failed for good leaves mError set, and the whole issue then fails
            // with that code.
            if (mError == 0) {
                UnzipPdfData.unzipPdfData(mService.getApplicationContext(),mDownloadDirectory);
                mService.onIssueDownloaded(mIssueUrl);
                if(mPreviewEnabled && mProductPreviewEnabled && !mIsProductEntitled && mProductPreviewIndex > 0) {
                    // The static link list is cleared only after a successful preview download.
                    IssueXmlParser.clearVerticalList();
                }
            } else {
                mService.onIssueDownloadFailed(mIssueUrl, mError);
            }
        } else {
            if (isCancelled()) {
                mService.onIssueDownloadFailed(mIssueUrl, mCancelReason);
                return null;
            }
            // On Kindle Lollipop the OkHttp path returns after queuing; elsewhere the system
            // DownloadManager call blocks until the file is extracted or the download fails.
            if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop())  {
                downloadWithOkHttpForKindleLollipop();

            } else  {
                downloadWithDownloadManager();
            }

        }
        return null;
    }

    @Override
    public void onCancelled(Void v) {
        // AsyncTask calls this instead of onPostExecute after a cancellation, so the issue entry
        // is removed here, and the finished task takes no more cancel events.
        mService.removeIssueDownload(mIssueUrl);
        EventBus.getDefault().unregister(this);
    }

    /**
     * On a Kindle both steps are skipped here; for the OkHttp path
     * TaskSuccessDownloadKindleMib.onPostExecute does them once extraction ends.
     */
    @Override
    public void onPostExecute(Void v) {
        super.onPostExecute(v);
        if (!MIBUtils.isKindle()) {
            mService.removeIssueDownload(mIssueUrl);
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * These static accessors and setters give code holding a task direct access to its fields;
     * getDownloadManager returns null unless the OkHttp manager was set.
     */
    public static DownloadManager getDownloadManager(IssueDownloadTask task) {
        return task.mDownloadManager;
    }

    public static boolean  isProductEntitled(IssueDownloadTask mIssueDownloadTask) {
        return mIssueDownloadTask.mIsProductEntitled;
    }

    public static int getProductPreviewIndex(IssueDownloadTask mIssueDownloadTask) {
        return mIssueDownloadTask.mProductPreviewIndex;
    }

    public static boolean isPreviewEnabled(IssueDownloadTask mIssueDownloadTask) {
        return mIssueDownloadTask.mPreviewEnabled;
    }

    public static boolean isProductPreviewEnabled(IssueDownloadTask mIssueDownloadTask) {
        return mIssueDownloadTask.mProductPreviewEnabled;
    }

    public static String getIssueUrlOf(IssueDownloadTask task) {
        return task.mIssueUrl;
    }

    public static MIBDownloadService getService(IssueDownloadTask task) {
        return task.mService;
    }

    public static int getCancelReason(IssueDownloadTask task) {
        return task.mCancelReason;
    }

    public static String getDownloadDirectory(IssueDownloadTask task) {
        return task.mDownloadDirectory;
    }

    public static String getContentType(IssueDownloadTask task) {
        return task.contentType;
    }

    public static long getProgressOf(IssueDownloadTask task) {

        return task.mProgress;
    }
    public static int getPriorityOf(IssueDownloadTask task) {
        return task.mPriority;
    }

    public static long getTotal(IssueDownloadTask task) {

        return task.mTotal;
    }

    public static String getUserAgent(IssueDownloadTask task) {

        return task.mUserAgent;
    }

    /**
     * Returns the task's own map rather than a copy, so changes show up in setPriority and in
     * interrupt handling.
     */
    public static HashMap getVerticalDownloadTasks(IssueDownloadTask task) {

        return task.mVerticalDownloadTasks;
    }

    /**
     * Writes the aggregate directly; ListenerWrapper keeps adding its deltas on top of whatever is
     * stored.
     */
    public static void setProgress(IssueDownloadTask task,long progress) {

         task.mProgress = progress;
    }

    public static void setError(IssueDownloadTask task,int error) {

         task.mError = error;
    }

    public static void setMetadataDownloadTask(IssueDownloadTask task,DownloadFutureTask metadataDownloadTask) {

         task.mMetadataDownloadTask = metadataDownloadTask;
    }
    /**
     * Stores the priority for later retries and passes it to the metadata download and to each
     * vertical download not yet done or cancelled, skipping any already at that value.
     */
    public void setPriority(final int priority) {
        mPriority = priority;
        if (mMetadataDownloadTask != null) {
            if (mMetadataDownloadTask.getIssuePriority() != priority) {
                mMetadataDownloadTask.setIssuePriority(mPriority);
            }
        }
        for (final DownloadFutureTask downloadTask : mVerticalDownloadTasks.values()) {
            if (!downloadTask.isDone() && !downloadTask.isCancelled()) {
                if (downloadTask.getIssuePriority() != priority) {
                    downloadTask.setIssuePriority(mPriority);
                }
            }
        }
    }

    /**
     * Writes the keys read by the JSON constructor, including the byte pair that doInBackground
     * checks against the recomputed size; returns null if building the JSON throws.
     */
    public JSONObject saveState() {
        try {
            return new JSONObject().put("issue_url", mIssueUrl)
                    .put("user_agent", mUserAgent)
                    .put("download_dir", mDownloadDirectory)
                    .put("progress", new JSONObject().put("progress", mProgress).put("total", mTotal))
                    .put("priority", mPriority)
                    .put("content_type", contentType)
                    .put("preview_enabled", mPreviewEnabled)
                    .put("product_preview_enabled", mProductPreviewEnabled)
                    .put("is_product_entitled", mIsProductEntitled)
                    .put("product_preview_index", mProductPreviewIndex)
                    .put("allow_progressive", mAllowProgressive);
        } catch (final JSONException exception) {
            LogUtils.e(LOG_TAG, "Unable to save state", exception);
        }
        return null;
    }
}
