/*
 * Packs every file under a source folder into a single zip archive on a background AsyncTask,
 * reporting progress through EventBus. compressFolderToMIB stores the paths and starts the task,
 * which receives them as execute arguments. doInBackground counts the files, posts a start event,
 * walks the tree with a stack writing each file as an entry, and posts a progress event per child.
 * onPostExecute posts a final event and, if enabled, a notification; onCancelled removes the
 * partial archive.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MIBCompressor {
    /**
     * Chunk size in bytes for each read in copyFile.
     */
    private static final int BUFFER_SIZE = 1024;
    private static final String LOG_TAG = MIBCompressor.class.getSimpleName();

    /**
     * Static, so notification ids keep rising across all instances and each posted notification
     * gets a new id.
     */
    private static int mNotificationCounter;

    private String mDestinationFile;
    /**
     * Must name a class with an accessible no-argument constructor, because createEvent builds
     * instances by reflection.
     */
    private Class<? extends CompressEvent> mEventClass = CompressEvent.class;
    private boolean mDoBackgroundNotify = false;
    private Context mContext;

    private Notification mNotification;
    private String mSourcePath;
    private CompressTask mTask;

    public MIBCompressor(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * A task counts as running only while its status is RUNNING, so a finished or absent task lets
     * a new one start here.
     */
    private void compress() {
        if (isCompressing()) {
            return;
        }

        LogUtils.d(LOG_TAG, "Compressing " + mSourcePath + " to " + mDestinationFile);
        // Any existing file or folder at the destination is removed first so the archive is
        // written fresh.
        File destination = new File(mDestinationFile);
        if (destination.exists()) {
            MIBUtils.deleteDir(destination);
        }

        // The two strings become paths[0] and paths[1] in doInBackground.
        mTask = new CompressTask(mContext);
        mTask.execute(mSourcePath, mDestinationFile);
    }

    /**
     * Passing true interrupts the worker; the copy loop also checks isCancelled before each child.
     */
    public void cancel() {
        if(mTask != null) {
            mTask.cancel(true);
        }
    }

    public void compressFolderToMIB(String input_dir, String output_file) {
        mSourcePath = input_dir;
        // The trailing separator makes entry names relative, for example source "/a/x" becomes
        // "/a/x/" and child "/a/x/b/c.txt" becomes entry "b/c.txt".
        if (mSourcePath != null && !mSourcePath.endsWith(File.separator)) {
            mSourcePath = mSourcePath + File.separator;
        }
        mDestinationFile = output_file;

        this.compress();
    }

    /**
     * Returns null if the class cannot be instantiated, and callers then dereference it.
     */
    public CompressEvent createEvent() {
        try {
            return mEventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Has effect only if setNotification was called first; otherwise the flag stays false.
     */
    public void enableBackgroundNotification() {
        if (mNotification != null) {
            mDoBackgroundNotify = true;
        }
    }

    public boolean isCompressing() {
        if (mTask == null){
            return false;
        }else{
            return mTask.getStatus() == AsyncTask.Status.RUNNING;
        }
    }

    public void disableBackgroundNotification() {
        mDoBackgroundNotify = false;
    }

    public String getDestinationFile() {
        return mDestinationFile;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public void setDestinationFile(String destinationFile) {
        this.mDestinationFile = destinationFile;
    }

    /**
     * Lets callers receive a subclass of CompressEvent, as long as it stays instantiable by
     * createEvent.
     */
    public void setEventClass(Class<? extends CompressEvent> eventClass) {
        this.mEventClass = eventClass;
    }

    public void setNotification(Notification notification) {
        this.mNotification = notification;
    }

    public void setSourcePath(String sourcePath) {
        this.mSourcePath = sourcePath;
    }

    /**
     * Not static, so it reads the outer instance's paths, notification and flags when it runs.
     */
    public class CompressTask extends AsyncTask<String, Void, Boolean> {
        private final WeakReference<Context> mWeakContext;

        public CompressTask(Context context) {
            mWeakContext = new WeakReference<>(context);
        }

        /**
         * Post the notification to the notification manager
         */
        private void postNotification() {
            Context context = mWeakContext.get();
            if (context != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The counter is post-incremented, so the first notification uses id 0.
                notificationManager.notify(mNotificationCounter++, mNotification);
            }
        }

        /**
         * Calculates the number of entries in the source directory
         *
         * @return amount of entries in the source directory recursivly
         */
        public int calculateNumberOfEntries(File sourceFile) {
            // Counts regular files only; directories are pushed onto the stack and expanded, and a
            // folder whose listing fails is skipped.
            int num_of_entries = 0;
            LinkedList<File> dirs = new LinkedList<File>();
            dirs.push(sourceFile);

            while (!dirs.isEmpty()) {
                File dir = dirs.pop();
                File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (!file.isDirectory()) {
                        num_of_entries = num_of_entries + 1;
                    } else {
                        dirs.push(file);
                    }
                }
            }
            return num_of_entries;
        }

        /**
         * Copy single file to output stream
         *
         * @param inputFile
         * @param out
         * @return number of bytes read
         * @throws IOException
         */
        public int copyFile(File inputFile, OutputStream out) throws IOException {
                // Only the input is closed here; the output stream belongs to the caller, which
                // keeps writing further entries to it.
                InputStream in = new BufferedInputStream(new FileInputStream(inputFile));
                int bytes_read = 0;
                int at_once_read = 0;
                byte[] buf = new byte[BUFFER_SIZE];
                try {
                    // Each pass writes exactly the bytes read, so a short final read of, say, 300
                    // bytes writes 300.
                    while ((at_once_read = in.read(buf)) != -1) {
                        out.write(buf, 0, at_once_read);
                        bytes_read = bytes_read + at_once_read;
                    }
                } finally {
                    in.close();
                }
                return bytes_read;
        }

        @Override
        public Boolean doInBackground(String... paths) {
            String input_path = paths[0];
            String output_path = paths[1];

            File root = new File(input_path);
            LinkedList<File> fileList = new LinkedList<File>();

            fileList.push(root);
            int num_of_entries = 0;
            int bytes_written = 0;
            boolean errorRaised = false;
            FileOutputStream fileOutputStream;
            try {
                // If the output cannot be opened the task ends with false before any event is
                // posted.
                fileOutputStream = new FileOutputStream(output_path);
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
                return false;
            }

            // This full pre-pass walks the tree once more, so the start event can carry the total
            // file count.
            num_of_entries = this.calculateNumberOfEntries(root);

            // send the start event
            CompressEvent startEvent = createEvent();
            startEvent.isStarted = true;
            startEvent.mNumOfEntries = num_of_entries;
            startEvent.mSourceDir = input_path;

            EventBus.getDefault().post(startEvent);

            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            try {
                int count = 0;
                // One event object is reused and reposted for every child, so subscribers receive
                // the same instance with updated fields.
                CompressEvent event = createEvent();
                String zip_entry = "";

                event.mNumOfEntries = num_of_entries;
                event.mSourceDir = input_path;

                while (!fileList.isEmpty()) {
                    File dir = fileList.pop();
                    File[] children = dir.listFiles();
                    if (children == null) {
                        continue;
                    }
                    for (File child : children) {
                        if (isCancelled()) {
                            // The check runs once per child. Returning false here makes
                            // onCancelled delete the partial archive, closed first.
                            IOUtils.closeQuietly(zipOutputStream);
                            return false;
                        }
                        // Stripping the source prefix relies on the trailing separator added in
                        // compressFolderToMIB.
                        zip_entry = child.getPath().substring(input_path.length());
                        if (child.isDirectory()) {
                            fileList.push(child);
                        } else {
                            LogUtils.v(LOG_TAG, "adding child: " + zip_entry);
                            zipOutputStream.putNextEntry(new ZipEntry(zip_entry));

                            bytes_written = bytes_written + copyFile(child, zipOutputStream);

                            zipOutputStream.closeEntry();
                        }
                        // count advances for directories as well as files and reports the value
                        // before incrementing, so the first child reports 0.
                        event.mProgress = count++;
                        event.mProcessedBytes = bytes_written;
                        EventBus.getDefault().post(event);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorRaised = true;
            }
            // The stream is closed even after a write error, since closing writes the zip's
            // central directory.
            try {
                zipOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                errorRaised = true;
            }
            // Returns false if either writing or closing threw.
            return !errorRaised;
        }


        @Override
        public void onCancelled(Boolean success) {
            // Runs instead of onPostExecute after cancel; a task cancelled after its loop finished
            // can still pass true here and keep its archive.
            if (!success) {
                File file = new File(mDestinationFile);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            // A notification is posted only when enabled and the archive was written without
            // errors.
            if (mDoBackgroundNotify && success) {
                postNotification();
            }
            CompressEvent event = createEvent();
            event.mSourceDir = mSourcePath;
            event.mMIBPath = mDestinationFile;
            event.isDone = true;
            event.result = success;
            // Reports the archive's size on disk, which is 0 if the file does not exist.
            event.mProcessedBytes = new File(mDestinationFile).length();
            EventBus.getDefault().post(event);
        }
    }
}
