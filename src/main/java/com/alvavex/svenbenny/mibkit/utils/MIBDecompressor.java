package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

@SuppressWarnings("JavadocReference")
public class MIBDecompressor {

    private static final String LOG_TAG = MIBDecompressor.class.getSimpleName();
    private static int mNotificationCounter;
    private Runnable mCurrentTask;
    // Paths of the jobs that are queued or running, claimed atomically before a job is queued.
    private final Set<String> mPendingPaths = ConcurrentHashMap.newKeySet();
    private Class<? extends DecompressEvent> mEventClass = DecompressEvent.class;
    private boolean mDoBackgroundNotify = false;
    private final Context mContext;
    private volatile ThreadPoolExecutor mThreadPoolExecutor;

    private Notification mNotification;

    public MIBDecompressor(Context context) {
        mContext = context.getApplicationContext();
        // With an unbounded queue, ThreadPoolExecutor never grows past its core size of 1, so jobs
        // run one at a time and mCurrentTask names the single running job.
        mThreadPoolExecutor = new ThreadPoolExecutor(1, 2, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void beforeExecute(Thread t, Runnable r) {
                mCurrentTask = r;
            }

            @Override
            public void afterExecute(Runnable r, Throwable t) {
                mCurrentTask = null;
                mPendingPaths.remove(((DecompressRunnable) r).mFilePath);
            }
        };
        // The idle thread ends after 5 seconds; a new job starts a new thread.
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Checks that the given target file lies inside the destination directory
     *
     * @param zipPath     Target file of the {@link ZipEntry}
     * @param zipEntryDir Destination directory of the extraction
     * @throws Exception if the zipPath is invalid or unsafe
     */
    private void ensureZipPathSafety(File zipPath, String zipEntryDir) throws Exception {
        // Canonical paths resolve ".." and symlinks. With destination "/data/out", entry "../x"
        // gives "/data/x" and is rejected. The added separator also rejects the sibling
        // "/data/out2/x" and the destination itself.
        String destinationPath = new File(zipEntryDir).getCanonicalPath();
        String canonicalPath = zipPath.getCanonicalPath();
        if (!canonicalPath.startsWith(destinationPath + File.separator)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
        }
    }

    /**
     * Cancel all decompress jobs
     */
    public void cancel() {
        if (!mThreadPoolExecutor.isShutdown()) {
            EventBus eventBus = EventBus.getDefault();
            // shutdownNow interrupts the running job, which checks for this in its loop, and
            // returns the queued jobs. Each queued job gets a failure event. After this the
            // executor stays shut down, and later execute calls are rejected.
            List<Runnable> unprocessedTasks = mThreadPoolExecutor.shutdownNow();
            for (Runnable runnable : unprocessedTasks) {
                // Only DecompressRunnable instances are ever submitted, so the cast holds.
                DecompressRunnable decompressFile = (DecompressRunnable) runnable;
                mPendingPaths.remove(decompressFile.mFilePath);
                DecompressEvent event = createEvent();
                event.result = false;
                event.mMIBPath = decompressFile.mFilePath;
                event.mSourceType = checkSourceType(decompressFile.mFilePath);
                eventBus.post(event);
            }
        }
    }

    /**
     * Creates a new instance of the status event class.
     *
     * @return an class that is instance of DecompressEvent
     */
    public DecompressEvent createEvent() {
        try {
            return mEventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void enableBackgroundNotification() {
        if (mNotification != null) {
            mDoBackgroundNotify = true;
        }
    }

    /**
     * Extract a MIB file to a folder. MIB gets deleted
     *
     * @param filePath          MIB file
     * @param destinationFolder Destination folder
     * @return Whether decompress was started (false if already running).
     */
    public boolean extractMibToFolder(String filePath, String destinationFolder) {
        return extractMibToFolder(filePath, destinationFolder, true);
    }

    /**
     * Extract a MIB file to a folder.
     *
     * @param filePath                Path to MIB file
     * @param destinationFolder       Destination folder
     * @param deleteMibAfterDecompress Whether MIB should be deleted afterwards
     * @return Whether decompress was started (false if already running).
     */
    public boolean extractMibToFolder(String filePath, String destinationFolder, boolean deleteMibAfterDecompress) {
        return extractMibToFolder(filePath, destinationFolder, deleteMibAfterDecompress, true);
    }

    /**
     * Extract a MIB file into a folder.
     *
     * @param mibPath         Path to the MIB file
     * @param destinationPath Destination folder
     * @param doDeleteMib     Whether to delete the MIB after the files where extracted
     * @param sendEvents      Whether this method is also sending events to the UI
     * @return Whether decompress was started (false if already running).
     */
    public boolean extractMibToFolder(String mibPath, String destinationPath, boolean doDeleteMib, boolean sendEvents) {
        if (mibPath == null) {
            return false;
        }

        if (destinationPath == null) {
            // The destination is derived from the archive path. "/sd/issue-12.mib" becomes
            // "/sd/issue", cut at the last hyphen, which lies in the file name. "/sd/issue.mib"
            // becomes "/sd/issue", since the last 4 characters are dropped, which assumes a
            // three-letter extension.
            String mibName = mibPath.substring(mibPath.lastIndexOf(File.separator) + 1);
            if (mibName.contains("-")) {
                destinationPath = mibPath.substring(0, mibPath.lastIndexOf("-"));
            } else {
                destinationPath = mibPath.substring(0, mibPath.length() - 4);
            }
        }

        // Duplicate detection compares path strings exactly against the running job and every
        // queued job. The claim on the path covers a job that is moving from the queue to the
        // worker, which neither of the checks below sees.
        if (!mPendingPaths.add(mibPath)) {
            return false;
        }
        if (mCurrentTask != null) {
            boolean isCurrentlyProcessingFile = DecompressRunnable.class.isInstance(mCurrentTask) && ((DecompressRunnable)mCurrentTask).mFilePath.equals(mibPath);
            if (isCurrentlyProcessingFile) {
                return false;
            }
        }

        Collection<Runnable> queue = mThreadPoolExecutor.getQueue();
        if (!queue.isEmpty()) {
            for (Runnable runnable : queue) {
                String enqueuedPath = ((DecompressRunnable) runnable).mFilePath;
                if (enqueuedPath.equals(mibPath)) {
                    return false;
                }
            }
        }

        mThreadPoolExecutor.execute(new DecompressRunnable(mContext, mibPath, destinationPath, doDeleteMib, sendEvents));
        return true;
    }

    /**
     * Checks the type of source
     *
     * @param sourcePath the path of the source
     * @return the type of the source as a string.
     */
    private String checkSourceType(String sourcePath) {
        return FilenameUtils.getExtension(sourcePath);
    }

    public void disableBackgroundNotification() {
        mDoBackgroundNotify = false;
    }

    public boolean isDecompressing() {
        return (mThreadPoolExecutor.getActiveCount() > 0) || (!mThreadPoolExecutor.getQueue().isEmpty());
    }

    public boolean isShutdown() {
        return mThreadPoolExecutor.isShutdown();
    }

    public void setEventClass(Class<? extends DecompressEvent> eventClass) {
        this.mEventClass = eventClass;
    }

    public void setNotification(Notification notification) {
        this.mNotification = notification;
    }

    public class DecompressRunnable implements Runnable {
        private final WeakReference<Context> mWeakContext;
        private String mDestinationPath;
        private boolean mDeleteMibAfterDecompress;
        private String mFilePath;
        private boolean mSendEvents;

        public DecompressRunnable(Context context, String filePath, String destinationFolder, boolean deleteMib, boolean sendEvents) {
            mWeakContext = new WeakReference<>(context);
            mFilePath = filePath;
            mDestinationPath = destinationFolder;
            mDeleteMibAfterDecompress = deleteMib;
            mSendEvents = sendEvents;
        }

        /**
         * Post the notification to the notification manager
         */
        private void postNotification() {
            Context context = mWeakContext.get();
            if (context != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(mNotificationCounter++, mNotification);
            }
        }

        /**
         * Unzip a specific file.
         *
         * @param zipFile A zip file containing the file specified in zipEntry
         * @param zipEntry Zip entry of file
         * @param destPath Path where to zip file should be unpacked into
         * @throws IOException If an I/O error has occurred
         */
        private void unzipEntry(ZipFile zipFile, ZipEntry zipEntry, String destPath) throws IOException {
            File outputFile = new File(destPath, zipEntry.getName());

            try {
                ensureZipPathSafety(outputFile, destPath);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (zipEntry.isDirectory()) {
                FileUtils.forceMkdir(outputFile);
                return;
            }

            FileUtils.forceMkdir(outputFile.getParentFile());

            LogUtils.v(LOG_TAG, "Extracting: " + zipEntry);

            BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            BufferedOutputStream outputStream = new BufferedOutputStream((new FileOutputStream(outputFile)));
            try {
                IOUtils.copy(inputStream, outputStream);
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);

                UnzipPdfData.unzipPdfData(mWeakContext.get(), destPath);

            }
        }

        @Override
        public void run() {
            boolean success = false;
            ZipFile zipFile = null;
            try {
                // The destination is cleared first so files from an earlier extraction do not mix
                // with the new ones.
                FileUtils.deleteQuietly(new File(mDestinationPath));

                zipFile = new ZipFile(mFilePath);
                // Entries are listed up front so the start and progress events can carry the
                // total.
                ArrayList<? extends ZipEntry> zipEntries = Collections.list(zipFile.entries());

                if (mSendEvents) {
                    DecompressEvent decompressEvent = createEvent();
                    decompressEvent.isStarted = true;
                    decompressEvent.mNumOfEntries = zipEntries.size();
                    decompressEvent.mMIBPath = mFilePath;
                    decompressEvent.mDecompressPath = mDestinationPath;
                    decompressEvent.mSourceType = checkSourceType(mFilePath);
                    EventBus.getDefault().post(decompressEvent);
                }

                int count = 0;
                for (ZipEntry zipEntry : zipEntries) {
                    // The interrupt comes from cancel(). The thrown exception is caught below, so
                    // success stays false and partial output is removed.
                    if (Thread.currentThread().isInterrupted()) {
                        FileUtils.deleteQuietly(new File(mDestinationPath));
                        throw new IllegalThreadStateException("Thread was interrupted");
                    }

                    unzipEntry(zipFile, zipEntry, mDestinationPath);

                    if (mSendEvents) {
                        DecompressEvent decompressEvent = createEvent();
                        decompressEvent.mNumOfEntries = zipEntries.size();
                        decompressEvent.mMIBPath = mFilePath;
                        decompressEvent.mDecompressPath = mDestinationPath;
                        // Progress runs from 1 to the entry count.
                        decompressEvent.mProgress = ++count;
                        decompressEvent.mSourceType = checkSourceType(mFilePath);
                        EventBus.getDefault().post(decompressEvent);
                    }
                }
                success = true;
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, "Error while extracting file " + zipFile, e);
            } finally {
                if (zipFile != null) {
                    IOUtils.closeQuietly(zipFile);
                }
            }

            boolean validExtraction = success;
            // A required file marks a valid result for each known extension: issue.xml for mib,
            // index.html for zip, grid.json for grid. Any other extension counts as valid once
            // extraction succeeds.
            if (success && checkSourceType(mFilePath).equals("mib")) {
                validExtraction = (new File(mDestinationPath + File.separator + "issue.xml")).exists();
            } else if (success && checkSourceType(mFilePath).equals("zip")) {
                validExtraction = (new File(mDestinationPath + File.separator + "index.html")).exists();
            } else if (success && checkSourceType(mFilePath).equals("grid")) {
                validExtraction = (new File(mDestinationPath + File.separator + "grid.json")).exists();
            }

            // Invalid output is removed. The archive is deleted only after a valid extraction.
            if (!validExtraction) {
                FileUtils.deleteQuietly(new File(mDestinationPath));
            } else if (mDeleteMibAfterDecompress) {
                File mibFile = new File(mFilePath);
                if (!mibFile.delete()) {
                    LogUtils.e(LOG_TAG, "unable to delete mib file: " + mibFile.toString());
                }
            }

            if (mDoBackgroundNotify && validExtraction) {
                postNotification();
            }

            // The done event is sent on failure too, with result false.
            if (mSendEvents) {
                DecompressEvent decompressEvent = createEvent();
                decompressEvent.mMIBPath = mFilePath;
                decompressEvent.mDecompressPath = mDestinationPath;
                decompressEvent.result = validExtraction;
                decompressEvent.isDone = true;
                decompressEvent.mSourceType = checkSourceType(mFilePath);
                EventBus.getDefault().post(decompressEvent);
            }
        }
    }
}
