/*
 * A started and bound Android service that queues issue, metadata and vertical downloads, tracks
 * who listens to each, and decides from files on disk whether an issue is already complete.
 * Metadata and vertical requests become DownloadFutureTasks run by one DownloadExecutor. Whole
 * issues run as IssueDownloadTasks, kept in one of two maps chosen by MIBUtils.isKindle() and
 * MIBUtils.isVersionLollipop(). Results are reported through the public on*Progress, on*Downloaded
 * and on*Failed methods, which fan each event out on a fresh thread to per-url and all-issue
 * listeners and to an optional DownloadNotifier. saveState writes the pending queue, issue task
 * states and notifier to SharedPreferences, and onCreate reads that state back, clears it and
 * requeues the work, while connectivity broadcasts pause and resume the executor.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.net.ConnectivityManagerCompat;

import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

import de.greenrobot.event.EventBus;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements OnQueueComplete so the executor can report a drained queue, at which point the
 * service stops itself if canBeStopped agrees.
 */
public class MIBDownloadService extends Service implements DownloadExecutor.OnQueueComplete {

    public static final long UPDATE_RATE = 500L;

    /**
     * Error codes handed to listeners' onFailed and to the notifier. Within this class only
     * ERROR_CANCELED (cancelDownload), ERROR_USER_CANCELED (cancelIssueDownload) and
     * ERROR_SERVICE_RESTART (saveState) are raised directly; the others arrive through the failure
     * callbacks.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_PINCH = 3;
    public static final int ERROR_CANCELED = 4;
    public static final int ERROR_CORRUPTED_DATA = 5;
    public static final int ERROR_USER_CANCELED = 6;
    public static final int ERROR_SERVICE_RESTART = 7;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 8;
    public static final int ERROR_HTTP_DATA_ERROR = 9;
    public static final int ERROR_TOO_MANY_REDIRECTS = 10;
    public static final int ERROR_INSUFFICIENT_SPACE = 11;
    public static final int ERROR_DEVICE_NOT_FOUND = 12;
    public static final int ERROR_CANNOT_RESUME = 13;
    public static final int ERROR_FILE_ALREADY_EXISTS = 14;

    public static final String LOG_TAG = MIBDownloadService.class.getSimpleName();

    /**
     * Empty marker file whose presence inside a vertical's directory is the only test
     * isVerticalDownloaded applies; createVerticalDownloadMarkers writes it.
     */
    public static final String DOWNLOADED_MARKER_FILE_NAME = ".downloaded";
    /**
     * Relative prefix that isVerticalDownloaded joins to an issue directory. The trailing slash is
     * part of the value, so "/x/i1/" + "verticals/" + "s1" gives "/x/i1/verticals/s1".
     */
    private static final String VERTICALS = "verticals/";
    /**
     * Suffix of the delete-notification broadcast action. getDeleteNotificationAction prefixes it
     * with the package name, so the action differs per application package.
     */
    private static final String DELETE_NOTIFICATION_ACTION = MIBDownloadService.class.getSimpleName() + ".actions." + "DELETE_NOTIFICATION";

    /*
        * Preference keys for saving state
        */
    private static final String PREFERENCE_FILE = LOG_TAG;
    /**
     * Holds the Downloads JSON of metadata and vertical tasks that were queued or still running
     * when saveState ran; onCreate replays it through addDownloads.
     */
    private static final String PREFERENCE_QUEUE_KEY = "queue";
    /**
     * Holds a JSON array of IssueDownloadTask.saveState() objects, each rebuilt into a running
     * task in onCreate.
     */
    private static final String PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY = "issue_download_states";
    /**
     * JSON produced by DownloadNotifier.onSaveState, handed to onRestoreState once the notifier
     * has been recreated.
     */
    private static final String PREFERENCE_NOTIFIER_KEY = "notifier";
    /**
     * Fully qualified notifier class name. onCreate rebuilds the notifier from it with
     * Class.forName and newInstance, so the class needs an accessible no-argument constructor.
     */
    private static final String PREFERENCE_NOTIFIER_CLASS_KEY = "notifier_class";

    /**
     * Create the ".downloaded" markers for each of the given verticals.
     *
     * @param verticalsPath The location of each vertical on disk
     */
    static public void createVerticalDownloadMarkers(File... verticalsPath) {
        // An explicit null array does nothing. An empty array simply loops zero times.
        if (null == verticalsPath) {
            return;
        }
        for (File file : verticalsPath) {
            try {
                // FileUtils.touch creates the empty marker or updates its timestamp. A failure is
                // swallowed, so that vertical keeps reporting as not downloaded.
                FileUtils.touch(new File(file, MIBDownloadService.DOWNLOADED_MARKER_FILE_NAME));
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Collects the link attribute of every vertical element nested in toc or overlay elements of
     * issue.xml, in document order; isMetadataDownloaded requires these verticals before metadata
     * counts as present. A missing or malformed file is logged, and the links gathered so far are
     * returned, possibly as an empty list.
     */
    static public List<String> getMetadataVerticalLinks(File issueXml) {
        ArrayList<String> verticalLinks = new ArrayList<>();
        FileInputStream fis = null;

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // auto-detect the encoding from the stream
            fis = new FileInputStream(issueXml);
            parser.setInput(fis, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Names are compared without case, so <TOC> and <Overlay> also open a
                    // container.
                    if (parser.getName().equalsIgnoreCase("toc") || parser.getName().equalsIgnoreCase("overlay")) {
                        // The inner scan stops at the first END_TAG event it reaches. Because each
                        // vertical is skipped past its own closing tag, this is normally the
                        // container's closing tag. Example: <toc><vertical link="a"/><vertical
                        // link="b"/></toc> yields [a, b].
                        while (eventType != XmlPullParser.END_TAG) {
                            if ((eventType == XmlPullParser.START_TAG) && parser.getName().equalsIgnoreCase("vertical")) {
                                // getAttributeValue returns null when the attribute is absent, so
                                // a vertical without link adds a null entry.
                                verticalLinks.add(parser.getAttributeValue(null, "link"));
                                //if a span is located between vertical tags, the tag is not closed properly. Parser moves to next closing tag.
                                while (parser.next() != XmlPullParser.END_TAG) ;
                            }
                            eventType = parser.next();
                        }
                    }
                }
                // After a container scan, this step moves past the container's END_TAG before the
                // outer loop tests for END_DOCUMENT.
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // An exception ends parsing early; links already added stay in the returned list.
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } finally {
            // The stream is closed in finally whether parsing ended normally or by exception;
            // errors from close are ignored.
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return verticalLinks;
    }

    /**
     * Convenience form that returns every vertical link without checking the disk.
     */
    static public List<String> getVerticalLinks(File issueXml) {
        return getVerticalLinks(issueXml, false);
    }

    /**
     * Reads vertical links from the verticals and overlay containers of issue.xml. With
     * skipAlreadyDownloaded true, links under verticals are dropped when their directory already
     * has the marker, checked relative to the directory holding issueXml. Overlay links are always
     * kept. A missing file gives an empty list before any stream is opened.
     */
    static public List<String> getVerticalLinks(File issueXml, boolean skipAlreadyDownloaded) {
        ArrayList<String> verticalLinks = new ArrayList<>();
        FileInputStream fis = null;

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // auto-detect the encoding from the stream
            if (!issueXml.exists()) {
                return verticalLinks;
            }
            fis = new FileInputStream(issueXml);
            parser.setInput(fis, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only links under the verticals container pass through the skip filter below.
                    if (parser.getName().equalsIgnoreCase("verticals")) {
                        while (eventType != XmlPullParser.END_TAG) {
                            if ((eventType == XmlPullParser.START_TAG) && parser.getName().equalsIgnoreCase("vertical")) {
                                String vertical = parser.getAttributeValue(null, "link");
                                // only add it if the vertical isn't downloaded
                                if (!skipAlreadyDownloaded || !isVerticalDownloaded(issueXml.getParent(), vertical)) {
                                    verticalLinks.add(parser.getAttributeValue(null, "link"));
                                }
                                //if a <span> is located between <vertical> tags, the tag is not closed properly. Parser moves to next closing tag.
                                while (parser.next() != XmlPullParser.END_TAG) ;
                            }
                            eventType = parser.next();
                        }
                    } else if (parser.getName().equalsIgnoreCase("overlay")) {
                        while (eventType != XmlPullParser.END_TAG) {
                            if ((eventType == XmlPullParser.START_TAG) && parser.getName().equalsIgnoreCase("vertical")) {
                                parser.getAttributeValue(null, "link");
                                verticalLinks.add(parser.getAttributeValue(null, "link"));
                                //if a <span> is located between <vertical> tags, the tag is not closed properly. Parser moves to next closing tag.
                                while (parser.next() != XmlPullParser.END_TAG) ;
                            }
                            eventType = parser.next();
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // As in getMetadataVerticalLinks, a parse error still returns the links gathered
            // before it.
            LogUtils.e(LOG_TAG, "Error getting vertical links", e);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return verticalLinks;
    }

    /**
     * An issue counts as downloaded only if isMetadataDownloaded passes and every vertical in
     * scope has its marker. In preview mode (preview and product preview enabled, not entitled,
     * count above zero), the required links are those IssueXmlParser.getVerticalLinksList returns
     * for that count; otherwise they are all links from getVerticalLinks. An empty link list lets
     * the loop pass, so the result is true.
     */
    static public boolean isIssueDownloaded(final String issueDirectory, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        if (!isMetadataDownloaded(issueDirectory, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview)) {
            return false;
        }

        String directory = issueDirectory;
        // Normalises the directory to end in a separator before it is used as a File parent and
        // passed to isVerticalDownloaded, e.g. "/x/i1" becomes "/x/i1/".
        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }

        List<String> links;

        if (isPreviewEnabled && isProductPreviewEnabled && !isProductEntitledToIssue && vericalCountToPreview > 0) {
            links = IssueXmlParser.getVerticalLinksList(new File(directory, "issue.xml"), vericalCountToPreview);
        } else {
            links = getVerticalLinks(new File(directory, "issue.xml"));
        }

        // Returns false at the first vertical without a marker; later links are not checked.
        for (String link : links) {
            if (!isVerticalDownloaded(directory, link)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether an issue's metadata is present on disk. Any one of index.html, an entry
     * named 0, grid.json or data in the issue directory is enough on its own. Otherwise issue.xml
     * must exist, every toc or overlay vertical must carry its marker, and every vertical in scope
     * (preview subset or full list, chosen as in isIssueDownloaded) must have a thumbnails
     * directory.
     */
    static public boolean isMetadataDownloaded(final String issueDirectory, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {

        File directory = new File(issueDirectory);
        // A missing issue directory means nothing is there; this is checked before any child file.
        if (!directory.exists()) {
            return false;
        }
        File issueXml = new File(issueDirectory + File.separator + "issue.xml");
        File indexHTML = new File(issueDirectory + File.separator + "index.html");
        File pageZero = new File(issueDirectory + File.separator + "0");
        File gridHTML = new File(issueDirectory + File.separator + "grid.json");
        File data = new File(issueDirectory + File.separator + "data");

        // These four checks run before issue.xml is looked at, so a directory holding any of them
        // is reported as having metadata even when issue.xml is absent.
        if (indexHTML.exists()) {
            return true;
        }

        if(pageZero.exists()){
            return true;
        }

        if(gridHTML.exists()){
            return true;
        }

        if(data.exists()){
            return true;
        }

        // Without any of those entries, issue.xml is required, since every further check is read
        // from it.
        if (!issueXml.exists()) {
            return false;
        }

        // Verticals referenced from toc or overlay must be fully downloaded, with their marker,
        // for the metadata to count.
        List<String> links = getMetadataVerticalLinks(issueXml);

        for (String link : links) {
            if (!isVerticalDownloaded(issueDirectory, link)) {
                return false;
            }
        }

        // Same preview condition as isIssueDownloaded, so the thumbnail check covers the same
        // verticals that issue completeness would require.
        if (isPreviewEnabled && isProductPreviewEnabled && !isProductEntitledToIssue && vericalCountToPreview > 0) {
            links = IssueXmlParser.getVerticalLinksList(issueXml, vericalCountToPreview);
        } else {
            links = getVerticalLinks(issueXml);
        }

        //check if thumbs of verticals exist
        for (String link : links) {
            // Example: directory /x/i1 and link s1 give /x/i1/verticals/s1/thumbnails. Only
            // existence is checked, not contents.
            String directoryName = directory.getPath() + File.separator + "verticals" + File.separator + link + File.separator + "thumbnails";
            File thumbnailPath = new File(directoryName);
            if (!thumbnailPath.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * StatFs reports the bytes available to the app on the filesystem holding path. The comparison
     * is strict, so exactly requiredSize free bytes returns false.
     */
    static public boolean isSpaceAvailable(String path, long requiredSize) {
        StatFs stat = new StatFs(path);
        long availableSize = stat.getAvailableBytes();
        return availableSize > requiredSize;
    }

    /**
     * Builds issueDirectory + "verticals/" + link, adding a separator first when it is missing;
     * ("/x/i1", "s1") gives "/x/i1/verticals/s1".
     */
    static public boolean isVerticalDownloaded(final String issueDirectory, final String verticalLink) {
        String issueDir = issueDirectory;
        if (!issueDir.endsWith(File.separator)) {
            issueDir += File.separator;
        }
        return isVerticalDownloaded(issueDir + VERTICALS + verticalLink);
    }

    /**
     * A vertical is downloaded only when its directory exists and contains the .downloaded marker.
     * A directory holding files but no marker counts as not downloaded.
     */
    static public boolean isVerticalDownloaded(final String verticalPath) {
        File verticalDir = new File(verticalPath);
        if (!verticalDir.exists()) {
            return false;
        }

        File marker = new File(verticalDir, DOWNLOADED_MARKER_FILE_NAME);
        if (!marker.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Last connectivity state seen. The receiver and setConnectionAvailable act only when a new
     * reading differs from it, so repeated broadcasts with the same state do nothing.
     */
    private boolean mConnectionAvailable;
    /**
     * Optional sink for added, progress, completion and failure events. Every use is null-checked,
     * so the service works without one.
     */
    private DownloadNotifier mDownloadNotifier;
    /**
     * Kept alongside the instance so saveState can store the class name and onCreate can recreate
     * the notifier from it.
     */
    private Class<? extends DownloadNotifier> mDownloadNotifierClass;
    /**
     * Assigned in onCreate. saveState writes through it, so saveState relies on onCreate having
     * run.
     */
    private SharedPreferences mPreferences;
    private final BroadcastReceiver mOnNetworkConnectivityChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads the active network each time a connectivity broadcast arrives. This test only
            // uses isConnected, while isConnectionAvailable also requires DetailedState.CONNECTED.
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = (null != conMgr) && conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();

            // Only transitions act: offline to online resumes the executor through onConnected,
            // and online to offline pauses it through onDisconnected.
            if (connected && !mConnectionAvailable) {
                mConnectionAvailable = true;
                onConnected();
            } else if (!connected && mConnectionAvailable) {
                mConnectionAvailable = false;
                onDisconnected();
            }
        }

    };

    /**
     * Receives the delete-notification broadcast and forwards its extras to the notifier. With no
     * notifier set, the broadcast is dropped.
     */
    private BroadcastReceiver mDeleteNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == mDownloadNotifier) {
                return;
            }

            Bundle extras = intent.getExtras();
            if (null == extras) {
                // An empty Bundle stands in for missing extras, so onNotificationRemoved never
                // receives null.
                extras = new Bundle();
            }
            mDownloadNotifier.onNotificationRemoved(context, extras);
        }
    };

    /**
     * Returned to clients from onBind; the DownloadBinder is built around this service instance.
     */
    private final IBinder mBinder = new DownloadBinder(this);
    /**
     * True between onBind and onUnbind. canBeStopped refuses to stop while it is set.
     */
    private boolean mBound = false;
    /**
     * Runs metadata and vertical tasks. Lookups by url, or by url and link, go through it, so a
     * task can be found only while the executor holds it.
     */
    private DownloadExecutor mExecutor;
    /**
     * Starts false and is only read back through isProgressiveDownloadAllowed.
     */
    private boolean mAllowProgressiveDownload;
    /**
     * Metadata listeners keyed by issue url. The set for a url is removed on completion or
     * failure, so these listeners are one-shot per download.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mMetadataDownloadListeners;
    /**
     * Vertical listeners keyed by issue url concatenated with link, e.g. "u" + "s1" gives "us1".
     * Like metadata listeners, they are removed on completion or failure.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mVerticalDownloadListeners;
    /**
     * Per-issue listeners keyed by url. Unlike the two maps above, issue events read these sets
     * without removing them, so they stay registered until removed explicitly or clearTasks runs.
     */
    private ConcurrentHashMap<String, CopyOnWriteArraySet<IssueDownloadListener>> mIssueDownloadListeners;
    /**
     * Listeners told about every issue's events; each issue report adds them after the per-url
     * ones.
     */
    private Set<IssueDownloadListener> mAllIssuesDownloadListeners;
    /**
     * One Pinch per url, created on first use and reused by later downloadIssueDirectory calls.
     */
    private ConcurrentHashMap<String, Pinch> mPinches;
    /**
     * Active issue tasks by url. Every method chooses between this map and mKindleIssueDownloads
     * with the same isKindle()/isVersionLollipop() test, so a given device consistently uses one
     * of them.
     */
    private ConcurrentHashMap<String, IssueDownloadTask> mIssueDownloads;
    private ConcurrentHashMap<String, IssueDownloadTask> mKindleIssueDownloads;
    /**
     * Cache of parsed zip directories by url, filled by getIssueDirectory.
     */
    private ConcurrentHashMap<String, IssueDirectory> mIssueDirectories;
    /**
     * Issue priorities by url. getIssuePriority assigns new ones, and makePriority places them in
     * the upper half of a task's long priority.
     */
    private ConcurrentHashMap<String, Integer> mIssueDownloadPriorities;

    public MIBDownloadService() {
        mMetadataDownloadListeners = new ConcurrentHashMap<>();
        mVerticalDownloadListeners = new ConcurrentHashMap<>();
        mIssueDownloadListeners = new ConcurrentHashMap<>();
        mAllIssuesDownloadListeners = new CopyOnWriteArraySet<>();
        // The work queue passed in is a PriorityBlockingQueue, which hands out elements by their
        // natural ordering, so DownloadFutureTask ordering decides which waiting download is taken
        // next.
        mExecutor = new DownloadExecutor(this, 1, 1, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        // Registers this service so onQueueComplete can stop it when the queue drains.
        mExecutor.setOnQueueComplete(this);
        mPinches = new ConcurrentHashMap<>();
        mIssueDownloads = new ConcurrentHashMap<>();
        mKindleIssueDownloads = new ConcurrentHashMap<>();
        mIssueDirectories = new ConcurrentHashMap<>();
        mIssueDownloadPriorities = new ConcurrentHashMap<>();
        mAllowProgressiveDownload = false;
    }

    /**
     * Replays saved queue entries. Type 0 restarts a metadata download and type 1 a vertical
     * download with its link; any other type is skipped, and a null queue does nothing. The
     * download methods reuse an existing task for the same url or link, so replaying a duplicate
     * only updates its priority.
     */
    public void addDownloads(Downloads downloads) {
        List<Downloads.DownloadData> list = downloads.getQueue();
        if (null == list) {
            return;
        }

        for (Downloads.DownloadData data : list) {
            switch (data.type) {
                case 0:
                    downloadMetadata(data.url, data.user_agent, data.download_directory, data.priority, data.preview_enabled, data.product_preview_enabled, data.is_product_entitled, data.product_preview_index);
                    break;
                case 1:
                    downloadVertical(data.url, data.user_agent, data.download_directory, data.vertical, data.priority, data.preview_enabled, data.product_preview_enabled, data.is_product_entitled, data.product_preview_index);
                    break;
            }
        }
    }

    /**
     * Registers a listener for one issue url, creating the set on first use; CopyOnWriteArraySet
     * ignores a listener that is already present.
     */
    public void addIssueDownloadListener(final String issueUrl, IssueDownloadListener listener) {
        CopyOnWriteArraySet<IssueDownloadListener> listeners = mIssueDownloadListeners.get(issueUrl);
        if (null == listeners) {
            listeners = new CopyOnWriteArraySet<>();
            mIssueDownloadListeners.put(issueUrl, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Removes only from the all-issues set. A listener added for a specific url must be removed
     * with the two-argument overload.
     */
    public boolean removeIssueDownloadListener(IssueDownloadListener listener) {
        return mAllIssuesDownloadListeners.remove(listener);
    }

    public void addIssueDownloadListener(IssueDownloadListener listener) {
        mAllIssuesDownloadListeners.add(listener);
    }

    public void addMetadataDownloadListener(final String url, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.get(url);
        if (null == listeners) {
            listeners = new CopyOnWriteArraySet<>();
            mMetadataDownloadListeners.put(url, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Builds the same url+link key that the vertical progress, completion and failure callbacks
     * look up, so both sides must concatenate identically.
     */
    public void addVerticalDownloadListener(final String issueUrl, final String link, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.get(issueUrl + link);
        if (null == listeners) {
            listeners = new CopyOnWriteArraySet<>();
            mVerticalDownloadListeners.put(issueUrl + link, listeners);
        }
        listeners.add(listener);
    }

    public void allowProgressiveDownload(boolean allow) {
        mAllowProgressiveDownload = allow;
    }

    /**
     * The service may stop only when nothing is bound, the executor has no tasks, and the issue
     * map for this device branch is empty. removeIssueDownload, onQueueComplete, onUnbind and
     * onTaskRemoved all ask here before calling stopSelf.
     */
    public boolean canBeStopped() {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            // Do not stop until all kindle issue downloads are finished
            if (mBound
                    || mExecutor.hasTasks()
                    || mKindleIssueDownloads.size() > 0
                    ) {
                return false;
            }
        } else {
            if (mBound
                    || mExecutor.hasTasks()
                    || mIssueDownloads.size() > 0
                    ) {
                return false;
            }
        }

        return true;
    }

    /**
     * A task still in the queue is removed, which is enough. When removal fails the task may
     * already be running, so cancel(true) interrupts it. Failure is reported with ERROR_CANCELED
     * either way, which also drops that download's listener set. A null task is ignored.
     */
    public void cancelDownload(DownloadFutureTask task) {
        if (null != task) {
            if (!mExecutor.remove(task)) {
                task.cancel(true);
            }
            failDownloadFutureTask(task, ERROR_CANCELED);
        }
    }

    /**
     * Looks up the issue task in the map for this device branch. In the isKindle/isVersionLollipop
     * branch the task first receives cancelDownload(url). In both branches, a task not yet
     * cancelled is then cancelled with ERROR_USER_CANCELED. An unknown url does nothing.
     */
    public void cancelIssueDownload(String url) {
        IssueDownloadTask task = null;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(url);
            // then cancel the task by url
            if (null != task && !task.isCancelled()) {
                task.cancelDownload(url);
            }
        } else {
            task = mIssueDownloads.get(url);
        }
        // isCancelled is tested again, so a task that cancelDownload has already marked as
        // cancelled is not cancelled a second time.
        if (null != task && !task.isCancelled()) {
            task.cancel(true, ERROR_USER_CANCELED);
        }
    }

    /**
     * Only the notifier is told. Issue listeners are not called, unlike in onIssueDownloadFailed.
     */
    public void changeNotificationIssueDownloadFailed(String issueUrl, int reason) {
        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_ISSUE, issueUrl), reason);
        }
    }

    /**
     * A url with no task in the executor reaches cancelDownload as null, and nothing happens.
     */
    public void cancelMetadataDownload(final String url) {
        cancelDownload(mExecutor.getMetadataDownloadTask(url));
    }

    public void cancelVerticalDownload(final String url, final String link) {
        cancelDownload(mExecutor.getVerticalDownloadTask(url, link));
    }

    /**
     * Drops listeners, caches, issue task references and priorities without cancelling anything.
     * Tasks in the executor keep running, and issue tasks dropped here are no longer seen by
     * canBeStopped.
     */
    public void clearTasks() {
        mMetadataDownloadListeners.clear();
        mVerticalDownloadListeners.clear();
        mIssueDownloadListeners.clear();
        mPinches.clear();
        mIssueDownloads.clear();
        mKindleIssueDownloads.clear();
        mIssueDirectories.clear();
        mIssueDownloadPriorities.clear();
    }


    /**
     * Priority comes from getIssuePriority(url, true), so an issue seen for the first time is
     * assigned a fresh priority before its task is built.
     */
    public void downloadIssue(String url, String userAgent, String downloadDirectory, IssueDownloadListener listener, String contentType, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview, boolean allowProgressive) {
        downloadIssue(url, userAgent, downloadDirectory, listener, getIssuePriority(url, true), contentType, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview, allowProgressive);
    }

    /**
     * At most one IssueDownloadTask exists per url. A new one is created, stored and executed; an
     * existing one only receives the new priority when it differs. The listener is added in both
     * cases, so calling again for a running issue subscribes another listener.
     */
    public void downloadIssue(String url, String userAgent, String downloadDirectory, IssueDownloadListener listener, int priority, String contentType, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview, boolean allowProgressive) {
        IssueDownloadTask task = null;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(url);
        } else {
            task = mIssueDownloads.get(url);
        }

        if (null == task) {
            task = new IssueDownloadTask(this, url, userAgent, downloadDirectory, priority, contentType, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview, allowProgressive);
            if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                mKindleIssueDownloads.put(url, task);
            } else {
                mIssueDownloads.put(url, task);
            }
            // The task is stored before execute, so isDownloadingIssue and cancelIssueDownload can
            // find it as soon as it starts.
            task.execute();
        } else if (task.getPriority() != priority) {
            task.setPriority(priority);
        }
        if (null != listener) {
            addIssueDownloadListener(url, listener);
        }
    }

    /**
     * Fetches the issue zip's central directory through Pinch and sorts the entries into
     * issue.xml, metadata.zip, per-vertical vertical.xml, thumbnails and other per-vertical
     * assets. Returns null when the url is malformed or Pinch returns no directory. Entries that
     * match no pattern are ignored.
     */
    public IssueDirectory downloadIssueDirectory(String url, String userAgent) {
        Pinch pinch = getPinch(url, userAgent);
        if (null == pinch) {
            return null;
        }

        ArrayList<ExtendedZipEntry> zipEntries = pinch.parseCentralDirectory();
        if (null == zipEntries) {
            LogUtils.e(LOG_TAG, "pinch returned a null directory");
            return null;
        }

        IssueDirectory directory = new IssueDirectory();

        // Thumbnails must lie under a verticals/<link>/thumbnails/ folder and end in jpg or png in
        // any case, e.g. verticals/s1/thumbnails/p1.PNG.
        Pattern thumbnailPattern = Pattern.compile("^verticals/[^/]+/thumbnails/.*\\.(?i)(jpg|png)$");
        // The negative lookahead excludes anything inside a vertical's thumbnails folder, so a
        // thumbnail that is not jpg or png matches neither pattern and is dropped. Group 1
        // captures the vertical link.
        Pattern verticalPattern = Pattern.compile("^verticals/([^/]+)/(?!thumbnails/).+");
        Pattern issuePattern = Pattern.compile("^issue\\.xml$");
        Pattern verticalXmlPattern = Pattern.compile("^verticals/[^/]+/vertical.xml$");
        Pattern metadataPattern = Pattern.compile("^metadata\\.zip$");

        // Pattern order matters. verticals/s1/vertical.xml also fits the vertical asset pattern,
        // but the earlier vertical.xml branch takes it, so it never lands in mVerticalAssets.
        for (ExtendedZipEntry entry : zipEntries) {
            String name = entry.getName();
            if (issuePattern.matcher(name).matches()) {
                directory.mIssueXml = entry;
            } else if (verticalXmlPattern.matcher(name).matches()) {
                // For verticals/s1/vertical.xml, start points just after verticals/ and end at the
                // last separator, so linkName is s1.
                int start = name.lastIndexOf("verticals/") + "verticals/".length();
                int end = name.lastIndexOf(File.separator);
                String linkName = name.substring(start, end);
                directory.mVerticalXmls.put(linkName, entry);
            } else if (metadataPattern.matcher(name).matches()){
                directory.mMetadataZip = entry;
            } else if (thumbnailPattern.matcher(name).matches()) {
                directory.mThumbnails.add(entry);
            } else {
                Matcher verticalMatcher = verticalPattern.matcher(name);
                if (verticalMatcher.matches()) {
                    String link = verticalMatcher.group(1);
                    // Assets are grouped per link in zip order, with the list created on a link's
                    // first asset; verticals/s1/img/a.jpg and verticals/s1/b.html both go under
                    // s1.
                    ArrayList<ExtendedZipEntry> verticalAssets = directory.mVerticalAssets.get(link);
                    if (null == verticalAssets) {
                        verticalAssets = new ArrayList<>();
                        directory.mVerticalAssets.put(link, verticalAssets);
                    }
                    verticalAssets.add(entry);
                }
            }
        }

        return directory;
    }

    /**
     * Every overload ends at the long-priority overload below, which does the work. Overloads
     * taking an int priority combine it with the issue's stored priority through makePriority,
     * while a long priority is used as given.
     */
    public DownloadFutureTask downloadMetadata(String url, String userAgent, String downloadDirectory, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        return downloadMetadata(url, userAgent, downloadDirectory, null, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String downloadDirectory, DownloadListener listener, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        // Resource priority 0 is combined with the issue's stored priority. For an issue at 5 this
        // gives 5 << 32 = 21474836480.
        return downloadMetadata(url, userAgent, downloadDirectory, listener, 0, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String downloadDirectory, int priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        return downloadMetadata(url, userAgent, downloadDirectory, null, priority, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String downloadDirectory, long priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        return downloadMetadata(url, userAgent, downloadDirectory, null, priority, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String downloadDirectory, DownloadListener listener, int priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        // makePriority(url, …) reads the issue priority without adding one, so an issue with no
        // stored priority contributes 0 to the upper half.
        return downloadMetadata(url, userAgent, downloadDirectory, listener, makePriority(url, priority), isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadMetadata(String url, String userAgent, String downloadDirectory, DownloadListener listener, int issuePriority, int priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        // The caller supplies the issue priority here, so the stored one is not consulted.
        return downloadMetadata(url, userAgent, downloadDirectory, listener, makePriority(issuePriority, priority), isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    /**
     * Reuses an existing metadata task for the url and changes its priority only when it differs.
     * Otherwise it builds a MetadataDownloadRunnable with a cache directory derived from
     * downloadDirectory and hands a new DownloadFutureTask to the executor. The listener and the
     * notifier's onDownloadAdded run in both cases, so one task can be announced more than once.
     */
    public DownloadFutureTask downloadMetadata(String url, String userAgent, String downloadDirectory, DownloadListener listener, long priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        DownloadFutureTask task = mExecutor.getMetadataDownloadTask(url);
        if (null == task) {
            // getCacheDir needs downloadDirectory to contain a separator.
            String cacheDir = getCacheDir(downloadDirectory);
            MetadataDownloadRunnable runnable = new MetadataDownloadRunnable(this, url, userAgent, downloadDirectory, cacheDir, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
            task = new DownloadFutureTask(runnable, priority);
            execute(task);
        } else if (task.getPriority() != priority) {
            task.setPriority(priority);
        }
        if (null != listener) {
            addMetadataDownloadListener(url, listener);
        }
        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadAdded(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_METADATA, url, priority));
        }
        return task;
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String downloadDirectory, String link, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        // Resource priority 0 becomes the lower half, with the issue's stored priority above it.
        return downloadVertical(url, userAgent, downloadDirectory, link, null, 0, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String downloadDirectory, String link, DownloadListener listener, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        // The issue priority, assigned on first use, is passed as the resource priority.
        // makePriority then also reads it back as the issue priority, so both halves hold the same
        // value, e.g. 2147483647 in each for the first issue ever registered.
        return downloadVertical(url, userAgent, downloadDirectory, link, listener, getIssuePriority(url, true), isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String downloadDirectory, String link, int priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        return downloadVertical(url, userAgent, downloadDirectory, link, null, priority, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String downloadDirectory, String link, long priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        return downloadVertical(url, userAgent, downloadDirectory, link, null, priority, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String downloadDirectory, String link, DownloadListener listener, int priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        return downloadVertical(url, userAgent, downloadDirectory, link, listener, makePriority(url, priority), isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    public DownloadFutureTask downloadVertical(String url, String userAgent, String downloadDirectory, String link, DownloadListener listener, int issuePriority, int priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        return downloadVertical(url, userAgent, downloadDirectory, link, listener, makePriority(issuePriority, priority), isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
    }

    /**
     * Same reuse rule as for metadata, but keyed by url and link. A new task wraps a
     * VerticalDownloadRunnable that carries the link.
     */
    public DownloadFutureTask downloadVertical(String url, String userAgent, String downloadDirectory, String link, DownloadListener listener, long priority, boolean isPreviewEnabled, boolean isProductPreviewEnabled, boolean isProductEntitledToIssue, int vericalCountToPreview) {
        DownloadFutureTask task = mExecutor.getVerticalDownloadTask(url, link);
        if (null == task) {
            String cacheDir = getCacheDir(downloadDirectory);
            VerticalDownloadRunnable runnable = new VerticalDownloadRunnable(this, url, userAgent, downloadDirectory, cacheDir, link, isPreviewEnabled, isProductPreviewEnabled, isProductEntitledToIssue, vericalCountToPreview);
            task = new DownloadFutureTask(runnable, priority);
            execute(task);
        } else if (task.getPriority() != priority) {
            task.setPriority(priority);
        }
        if (null != listener) {
            addVerticalDownloadListener(url, link, listener);
        }
        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadAdded(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_VERTICAL, url, link, priority));
        }
        return task;
    }

    /**
     * Routes a task failure to the matching callback by runnable type. A runnable of neither type
     * reports nothing.
     */
    public void failDownloadFutureTask(DownloadFutureTask task, int error) {
        DownloadRunnable runnable = task.getRunnable();
        if (MetadataDownloadRunnable.class.isInstance(runnable)) {
            onMetadataDownloadFailed(runnable.getIssueUrl(), error);
        } else if (VerticalDownloadRunnable.class.isInstance(runnable)) {
            onVerticalDownloadFailed(runnable.getIssueUrl(), ((VerticalDownloadRunnable) runnable).getVerticalLink(), error);
        }
    }

    /**
     * Returns false when the url has no listener set or the listener was not in it.
     */
    public boolean removeIssueDownloadListener(final String url, IssueDownloadListener listener) {
        CopyOnWriteArraySet<IssueDownloadListener> listeners = mIssueDownloadListeners.get(url);
        if (null != listeners) {
            return listeners.remove(listener);
        }
        return false;
    }

    public boolean removeMetadataDownloadListener(final String url, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.get(url);
        if (null != listeners) {
            return listeners.remove(listener);
        }
        return false;
    }

    public boolean removeVerticalDownloadListener(final String url, final String link, DownloadListener listener) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.get(url + link);
        if (null != listeners) {
            return listeners.remove(listener);
        }
        return false;
    }

    /**
     * All metadata and vertical tasks pass through here, so the executor is the one place they are
     * tracked and looked up.
     */
    public void execute(DownloadFutureTask task) {
        mExecutor.execute(task);
    }

    /**
     * Returns the cached directory for the url, or fetches and caches it. A failed fetch is not
     * cached, so the next call tries again.
     */
    public IssueDirectory getIssueDirectory(final String url, String userAgent) {
        IssueDirectory directory = mIssueDirectories.get(url);
        if (null == directory) {
            directory = downloadIssueDirectory(url, userAgent);
            if (null == directory) {
                LogUtils.e(LOG_TAG, "Unable to fetch issue directory");
                return null;
            }
            mIssueDirectories.put(url, directory);
        }

        return directory;
    }

    /**
     * (-1, -1) means no progress is known: there is no task for the url on this branch, the task
     * is cancelled, or it has no progress yet.
     */
    public DownloadProgress getIssueDownloadProgress(String url) {
        IssueDownloadTask task = null;
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            task = mKindleIssueDownloads.get(url);
        } else {
            task = mIssueDownloads.get(url);
        }

        if (null == task || task.isCancelled()) {
            return new DownloadProgress(-1, -1);
        }
        DownloadProgress progress = task.getProgress();
        if (null == progress) {
            progress = new DownloadProgress(-1, -1);
        }
        return progress;
    }

    public int getIssuePriority(String url) {
        return getIssuePriority(url, false);
    }

    /**
     * Returns the stored priority, or 0 without storing when there is none and add is false. With
     * add true, the first issue ever gets Integer.MAX_VALUE and each later new issue gets one less
     * than the lowest stored value, clamped at 0. Example: stored {A: 2147483647} gives B
     * 2147483646; stored {A: 0} gives B 0, so several issues can share 0.
     */
    public int getIssuePriority(String url, boolean add) {
        Integer priority = mIssueDownloadPriorities.get(url);
        if (null != priority) {
            return priority;
        } else if (!add) {
            return 0;
        }

        if (0 == mIssueDownloadPriorities.size()) {
            priority = Integer.MAX_VALUE;
            mIssueDownloadPriorities.put(url, priority);
            return priority;
        }

        ArrayList<Integer> priorities = new ArrayList<>(mIssueDownloadPriorities.values());
        Collections.sort(priorities);
        priority = priorities.get(0) - 1;
        if (priority < 0) {
            priority = 0;
            mIssueDownloadPriorities.put(url, priority);
            return priority;
        }
        mIssueDownloadPriorities.put(url, priority);
        return priority;
    }

    /**
     * Progress and total come from the runnable of the queued or running task; without one the
     * result is (-1, -1).
     */
    public DownloadProgress getMetadataDownloadProgress(final String url) {
        DownloadFutureTask task = mExecutor.getMetadataDownloadTask(url);
        if (null != task) {
            return new DownloadProgress(task.getRunnable().getProgress(), task.getRunnable().getTotalSize());
        }
        return new DownloadProgress(-1, -1);
    }

    public DownloadNotifier getDownloadNotifier() {
        return mDownloadNotifier;
    }

    /**
     * Pinches are cached by url alone, so the userAgent from the first call is the one kept. A
     * malformed url is logged and returns null without caching anything.
     */
    public Pinch getPinch(final String url, final String userAgent) {
        Pinch pinch = mPinches.get(url);
        if (null == pinch) {
            try {
                pinch = new Pinch(new URL(url), userAgent);
                mPinches.put(url, pinch);
            } catch (MalformedURLException e) {
                LogUtils.e(LOG_TAG, "Unable to create pinch", e);
                return null;
            }
        }
        return pinch;
    }

    public DownloadProgress getVerticalDownloadProgress(final String url, final String link) {
        DownloadFutureTask task = mExecutor.getVerticalDownloadTask(url, link);
        if (null != task) {
            return new DownloadProgress(task.getRunnable().getProgress(), task.getRunnable().getTotalSize());
        }
        return new DownloadProgress(-1, -1);
    }

    /**
     * Requires an active network that is connected and whose detailed state is CONNECTED. A
     * missing ConnectivityManager counts as offline.
     */
    public boolean isConnectionAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != conMgr) {
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            if (null != info && info.isConnected() && info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to ConnectivityManagerCompat, which reports whether the active network should be
     * treated as metered.
     */
    public boolean isConnectionMetered() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
    }

    /**
     * True while a task for the url sits in the branch's map, which includes a cancelled task not
     * yet taken out by removeIssueDownload.
     */
    public boolean isDownloadingIssue(String url) {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            return mKindleIssueDownloads.get(url) != null;
        } else {
            return mIssueDownloads.get(url) != null;
        }
    }

    public boolean isDownloadingMetadata(final String url) {
        return (mExecutor.getMetadataDownloadTask(url) != null);
    }

    public boolean isDownloadingVertical(final String url, final String link) {
        return (mExecutor.getVerticalDownloadTask(url, link) != null);
    }

    /**
     * An issue is progressive exactly when its zip directory has a metadata.zip entry. This can
     * fetch the directory when it is not cached, and returns false when that fetch fails.
     */
    public boolean isIssueProgressive(final String url, String userAgent) {
        IssueDirectory dir = getIssueDirectory(url, userAgent);
        if (null == dir) {
            return false;
        }

        if (null != dir.mMetadataZip){
            return true;
        }else {
            return false;
        }
    }

    public boolean isProgressiveDownloadAllowed() {
        return mAllowProgressiveDownload;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    /**
     * Resumes only a paused executor, so a duplicate connect event changes nothing.
     */
    public void onConnected() {
        if (mExecutor.isPaused()) {
            mExecutor.resume();
        }
    }

    /**
     * Restores what saveState stored, in a fixed order: the notifier, then the metadata and
     * vertical queue, then the issue tasks, then the notifier's own state, and finally
     * connectivity tracking and the receivers.
     */
    @Override
    public void onCreate() {
        mPreferences = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        String queueString = mPreferences.getString(PREFERENCE_QUEUE_KEY, null);
        String notifierString = mPreferences.getString(PREFERENCE_NOTIFIER_KEY, null);
        String issueDownloadStatesString = mPreferences.getString(PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY, null);
        String notifierClassName = mPreferences.getString(PREFERENCE_NOTIFIER_CLASS_KEY, null);
        // Blow away any saved state
        mPreferences.edit().clear().apply();

        if (!TextUtils.isEmpty(notifierClassName)) {
            try {
                // The class must be a DownloadNotifier with an accessible no-argument constructor.
                // Any failure is logged, and the service then runs without a notifier.
                Class<?> notifierClass = Class.forName(notifierClassName);
                if (DownloadNotifier.class.isAssignableFrom(notifierClass)) {
                    mDownloadNotifierClass = (Class<? extends DownloadNotifier>) notifierClass;
                    LogUtils.w(LOG_TAG, "Recreating notifier as " + mDownloadNotifierClass.getSimpleName());
                    mDownloadNotifier = mDownloadNotifierClass.newInstance();
                } else {
                    LogUtils.e(LOG_TAG, "Notifier class not assignable from DownloadNotifier");
                }
            } catch (ClassNotFoundException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            } catch (InstantiationException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            } catch (IllegalAccessException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
            }
        } else {
            LogUtils.d(LOG_TAG, "No notifier class to restore");
        }

        // Restoring requires that notifiers be set, first
        if (!TextUtils.isEmpty(queueString)) {
            try {
                // addDownloads goes through downloadMetadata and downloadVertical, which send
                // onDownloadAdded to the notifier only if one exists at that moment.
                addDownloads(new Downloads(queueString));
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to recreate queue", e);
            }
        }

        if (!TextUtils.isEmpty(issueDownloadStatesString)) {
            try {
                JSONArray states = new JSONArray(issueDownloadStatesString);
                for (int i = 0; i < states.length(); ++i) {
                    // Each saved object becomes a new task, stored under its own url in the
                    // branch's map and executed at once. A bad entry stops the loop; tasks
                    // restored before it keep running.
                    IssueDownloadTask task = new IssueDownloadTask(this, states.getJSONObject(i));
                    if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                        mKindleIssueDownloads.put(task.getIssueUrl(), task);
                    } else {
                        mIssueDownloads.put(task.getIssueUrl(), task);
                    }

                    task.execute();
                }
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to restore issue downloads", e);
            }
        }

        // The notifier's own state is restored after the downloads above have been re-announced to
        // it.
        if (null != mDownloadNotifier) {
            if (!TextUtils.isEmpty(notifierString)) {
                try {
                    JSONObject state = new JSONObject(notifierString);
                    mDownloadNotifier.onRestoreState(state);
                } catch (JSONException e) {
                    LogUtils.e(LOG_TAG, "Unable to recreate notifier data", e);
                }
            }
       }

        // Recording the current state before registering means the first connectivity broadcast
        // calls onConnected or onDisconnected only if the state actually differs.
        mConnectionAvailable = isConnectionAvailable();
        registerReceiver(mOnNetworkConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The delete-notification receiver listens for the package-specific action from
        // getDeleteNotificationAction; from API 26 onward it is registered through the overload
        // that takes a flags argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mDeleteNotificationReceiver, new IntentFilter(getDeleteNotificationAction(this)), Context.RECEIVER_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mDeleteNotificationReceiver, new IntentFilter(getDeleteNotificationAction(this)), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDeleteNotificationReceiver, new IntentFilter(getDeleteNotificationAction(this)));
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are unregistered before saveState shuts down the executor and cancels the
        // issue tasks.
        unregisterReceiver(mOnNetworkConnectivityChanged);
        unregisterReceiver(mDeleteNotificationReceiver);
        saveState();
    }

    /**
     * Pauses only a running executor; queued tasks wait until onConnected resumes it.
     */
    public void onDisconnected() {
        if (mExecutor.isRunning()) {
            mExecutor.pause();
        }
    }

    /**
     * Per-url issue listeners come first, then all-issue listeners, copied into a new list and
     * reported on a new thread. The per-url set stays registered after the failure.
     */
    public void onIssueDownloadFailed(final String url, int error) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<>();

        Collection<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(url);
        if (null != specificListeners) {
            listeners.addAll(specificListeners);
        }

        listeners.addAll(mAllIssuesDownloadListeners);
        // No thread is started when nobody is listening.
        if (listeners.size() > 0) {
            ReportFailed reporter = new ReportFailed(url, listeners, error);
            reporter.start();
        }


        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_ISSUE, url), error);
        }
    }

    /**
     * Uses the same fan-out as a failure, then tells the notifier, then posts a
     * DownloadedIssuesEvent with mDownloadedIssuesButton set to 1 on the default EventBus for any
     * subscribers.
     */
    public void onIssueDownloaded(final String url) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<>();

        Collection<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(url);
        if (null != specificListeners) {
            listeners.addAll(specificListeners);
        }

        listeners.addAll(mAllIssuesDownloadListeners);
        if (listeners.size() > 0) {
            ReportComplete reporter = new ReportComplete(url, listeners);
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadComplete(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_ISSUE, url));
        }
        DownloadedIssuesEvent event = new DownloadedIssuesEvent();
        event.mDownloadedIssuesButton = 1;
        EventBus.getDefault().post(event);
    }

    /**
     * Reports the start of extraction to per-url and all-issue listeners on a new thread, and to
     * the notifier.
     */
    public void onIssueExtractionStarted(final String url) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<>();

        Collection<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(url);
        if (null != specificListeners) {
            listeners.addAll(specificListeners);
        }

        listeners.addAll(mAllIssuesDownloadListeners);
        if (listeners.size() > 0) {
            ReportExtractionStarted reporter = new ReportExtractionStarted(url, listeners);
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onExtractionStarted(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_ISSUE, url));
        }
    }

    /**
     * Each progress update starts its own reporting thread, so successive updates for one url have
     * no guaranteed delivery order among themselves.
     */
    public void onIssueProgress(final String url, long progress, long total) {
        ArrayList<IssueDownloadListener> listeners = new ArrayList<>();

        Collection<IssueDownloadListener> specificListeners = mIssueDownloadListeners.get(url);
        if (null != specificListeners) {
            listeners.addAll(specificListeners);
        }

        listeners.addAll(mAllIssuesDownloadListeners);
        if (listeners.size() > 0) {
            ReportProgress reporter = new ReportProgress(url, listeners, progress, total);
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadProgress(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_ISSUE, url), progress, total);
        }
    }

    /**
     * Removing the url's set makes metadata listeners one-shot: any later event for the url finds
     * no listeners.
     */
    public void onMetadataDownloadFailed(final String url, int error) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.remove(url);
        if (null != listeners) {
            ReportFailed reporter = new ReportFailed(url, listeners, error);
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_METADATA, url), error);
        }
    }

    /**
     * Metadata listeners are removed and told onComplete. Issue listeners for the same url stay
     * registered and receive onMetadataDownloadComplete. All-issue listeners are not told here.
     */
    public void onMetadataDownloaded(final String url) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.remove(url);
        if (null != listeners) {
            ReportComplete reporter = new ReportComplete(url, new ArrayList<DownloadListener>(listeners));
            reporter.start();
        }

        CopyOnWriteArraySet<IssueDownloadListener> issueListeners = mIssueDownloadListeners.get(url);
        if (null != issueListeners) {
            ReportIssueMetadataComplete reporter = new ReportIssueMetadataComplete(url, new ArrayList<IssueDownloadListener>(issueListeners));
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadComplete(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_METADATA, url));
        }
    }

    /**
     * get rather than remove, so progress keeps the listeners for later events. The live set is
     * passed, and its iterator works on a snapshot taken when the reporter thread begins
     * iterating.
     */
    public void onMetadataProgress(final String url, long progress, long total) {
        CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners.get(url);
        if (null != listeners) {
            ReportProgress reporter = new ReportProgress(url, listeners, progress, total);
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadProgress(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_METADATA, url), progress, total);
        }
    }

    @Override
    public void onQueueComplete() {
        if (canBeStopped()) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        saveState();
        if (canBeStopped()) {
            stopSelf();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        if (canBeStopped()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Vertical listeners are looked up and removed with the url+link key, then told onFailed with
     * the issue url rather than the link.
     */
    public void onVerticalDownloadFailed(final String url, final String link, int error) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.remove(url + link);
        if (null != listeners) {
            ReportFailed reporter = new ReportFailed(url, listeners, error);
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadFailed(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_VERTICAL, url, link), error);
        }
    }

    /**
     * Listeners receive onComplete with the issue url only, so one listener attached to several
     * verticals of an issue cannot tell them apart by the argument.
     */
    public void onVerticalDownloaded(final String url, final String link) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.remove(url + link);
        if (null != listeners) {
            ReportComplete reporter = new ReportComplete(url, new ArrayList<DownloadListener>(listeners));
            reporter.start();
        }


        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadComplete(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_VERTICAL, url, link));
        }
    }

    /**
     * Progress keeps the url+link listener set, and each call reports on a new thread.
     */
    public void onVerticalProgress(final String url, final String link, long progress, long total) {
        CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners.get(url + link);
        if (null != listeners) {
            ReportProgress reporter = new ReportProgress(url, listeners, progress, total);
            reporter.start();
        }

        if (null != mDownloadNotifier) {
            mDownloadNotifier.onDownloadProgress(this, new DownloadNotifier.DownloadItem(DownloadNotifier.TYPE_VERTICAL, url, link), progress, total);
        }
    }

    /**
     * Forgets the issue task for the url on this branch, then stops the service if that leaves
     * nothing to wait for.
     */
    public void removeIssueDownload(String url) {
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            mKindleIssueDownloads.remove(url);
        } else {
            mIssueDownloads.remove(url);
        }

        if (canBeStopped()) {
            stopSelf();
        }
    }

    /**
     * Collects running tasks that are neither done nor cancelled; shutdownNow then stops the
     * executor and returns the tasks still queued. Issue tasks save their state and are cancelled
     * with ERROR_SERVICE_RESTART. Everything is written in one commit.
     */
    public void saveState() {
        ArrayList<Runnable> queue = new ArrayList<>();

        for (Runnable runnable : mExecutor.getRunningTasks()) {
            if (DownloadFutureTask.class.isInstance(runnable)) {
                // Skip running tasks that are already done or cancelled
                boolean isDone = ((DownloadFutureTask) runnable).isDone();
                boolean isCancelled = ((DownloadFutureTask) runnable).isCancelled();
                if (!isDone && !isCancelled) {
                    queue.add(runnable);
                }
            }
        }

        // shutdownNow also tries to interrupt running tasks, which is why the running ones were
        // captured first. After this call the executor accepts no new work.
        List<Runnable> pending = mExecutor.shutdownNow();
        queue.addAll(pending);

        JSONArray issueDownloadStatesArray = new JSONArray();
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            for (IssueDownloadTask task : mKindleIssueDownloads.values()) {
                JSONObject state = task.saveState();
                if (null != state) {
                    issueDownloadStatesArray.put(state);
                }
                // Cancelling after saving means the stored state reflects the task as it was
                // before cancellation.
                task.cancel(true, ERROR_SERVICE_RESTART);
            }
        } else {
            for (IssueDownloadTask task : mIssueDownloads.values()) {
                JSONObject state = task.saveState();
                if (null != state) {
                    issueDownloadStatesArray.put(state);
                }
                task.cancel(true, ERROR_SERVICE_RESTART);
            }
        }

        SharedPreferences.Editor editor = mPreferences.edit();

        // Keys are only ever written here, never removed, so when a list is empty a value stored
        // by an earlier save in this process stays in the preferences.
        if (issueDownloadStatesArray.length() > 0) {
            editor.putString(PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY, issueDownloadStatesArray.toString());
        }

        if (!queue.isEmpty()) {
            Downloads queueWithData = null;
            ArrayList<Downloads.DownloadData> jsonQueue = new ArrayList<>(queue.size());
            for (Runnable runnable : queue) {
                if (DownloadFutureTask.class.isInstance(runnable)) {
                    boolean isDone = ((DownloadFutureTask) runnable).isDone();
                    // Tasks that finished between the two passes are skipped. Runnables that are
                    // not DownloadFutureTasks are logged and left out.
                    if (!isDone) {
                        DownloadRunnable downloadRunnable = ((DownloadFutureTask) runnable).getRunnable();
                        Downloads.DownloadData data = new Downloads.DownloadData();
                        // Types 0 and 1 match the switch in addDownloads; only vertical entries
                        // carry a link.
                        if (MetadataDownloadRunnable.class.isInstance(downloadRunnable)) {
                            data.type = 0;
                        } else if (VerticalDownloadRunnable.class.isInstance(downloadRunnable)) {
                            data.type = 1;
                            data.vertical = ((VerticalDownloadRunnable) downloadRunnable).getVerticalLink();
                        }
                        data.url = downloadRunnable.mUrl;
                        data.user_agent = downloadRunnable.mUserAgent;
                        data.download_directory = downloadRunnable.mDownloadDirectory;
                        data.priority = ((DownloadFutureTask) runnable).getPriority();
                        data.preview_enabled = downloadRunnable.mPreviewEnabled;
                        data.product_preview_enabled = downloadRunnable.mProductPreviewEnabled;
                        data.is_product_entitled = downloadRunnable.mIsProductEntitled;
                        data.product_preview_index = downloadRunnable.mProductPreviewIndex;
                        jsonQueue.add(data);
                    }
                } else {
                    LogUtils.w(LOG_TAG, "Queue item was not a DownloadFutureTask, it was: " + runnable.getClass().getSimpleName());
                }
            }
            queueWithData = new Downloads();
            queueWithData.setQueue(jsonQueue);
            LogUtils.d(LOG_TAG, "Saving queue: " + queueWithData);
            try {
                editor.putString(PREFERENCE_QUEUE_KEY, queueWithData.toJson().toString());
            } catch (JSONException e) {
                LogUtils.e(LOG_TAG, "Unable to save queue", e);
            }
        }

        // Notifier state is saved only together with a known class, since onCreate needs the class
        // name to rebuild the notifier before it restores the state.
        if (null != mDownloadNotifierClass && null != mDownloadNotifier) {
            JSONObject notifierState = mDownloadNotifier.onSaveState();
            if (null != notifierState) {
                editor.putString(PREFERENCE_NOTIFIER_KEY, notifierState.toString());
            }
            editor.putString(PREFERENCE_NOTIFIER_CLASS_KEY, mDownloadNotifierClass.getName());
        }

        // commit writes synchronously and returns whether it succeeded, so the state is on disk
        // before the service goes away.
        boolean committed = editor.commit();
        if (!committed) {
            LogUtils.e(LOG_TAG, "Failed to save state");
        }
    }

    /**
     * Lets callers push a connectivity change, following the same transition rule as the broadcast
     * receiver.
     */
    public void setConnectionAvailable(boolean available) {
        if (mConnectionAvailable != available) {
            mConnectionAvailable = available;
            if (mConnectionAvailable) {
                onConnected();
            } else {
                onDisconnected();
            }
        }
    }

    /**
     * Builds a fresh notifier with the class's no-argument constructor. If construction fails,
     * mDownloadNotifierClass still names the new class while mDownloadNotifier keeps whatever it
     * held before. The return value reports whether any notifier is set.
     */
    public boolean setDownloadNotifier(Class<? extends DownloadNotifier> notifierClass) {
        mDownloadNotifierClass = notifierClass;
        try {
            mDownloadNotifier = mDownloadNotifierClass.newInstance();
        } catch (InstantiationException e) {
            LogUtils.e(LOG_TAG, "Unable to create notifier", e);
        } catch (IllegalAccessException e) {
            LogUtils.e(LOG_TAG, "Unable to create notifier", e);
        }

        return (null != mDownloadNotifier);
    }

    /**
     * Sets the priority of an issue's downloads. Note that an issue's priority trumps its sub-asset's priorities.
     *
     * @param url The url of the issue
     */
    public void setIssuePriority(String url, int priority) {
        // An unchanged priority returns at once without touching queued tasks.
        Integer currentPriority = mIssueDownloadPriorities.get(url);
        if ((null != currentPriority) && (currentPriority == priority)) {
            return;
        }

        mIssueDownloadPriorities.put(url, priority);

        // Walks the executor's queue and updates the issue half of each waiting task that belongs
        // to this url and has a different issue priority.
        Collection<Runnable> list = mExecutor.getQueue();
        Iterator<Runnable> it = list.iterator();
        while (it.hasNext()) {
            Runnable r = it.next();
            if (DownloadFutureTask.class.isInstance(r)) {
                DownloadFutureTask t = (DownloadFutureTask) r;
                if (url.equals(t.getRunnable().getIssueUrl()) && (t.getIssuePriority() != priority)) {
                    t.setIssuePriority(priority);
                }
            }
        }

        // An IssueDownloadTask in mIssueDownloads for the url receives the same value.
        IssueDownloadTask task = mIssueDownloads.get(url);
        if (null != task) {
            task.setPriority(priority);
        }
    }

    /**
     * Keeps the last path segment of downloadDirectory, separator included, under the app cache
     * dir: /x/issues/i1 with cache /c gives /c/i1. A downloadDirectory without a separator makes
     * lastIndexOf return -1, and substring then throws.
     */
    private String getCacheDir(String downloadDirectory) {
        return getCacheDir() + downloadDirectory.substring(downloadDirectory.lastIndexOf(File.separator));
    }

    /*
     * Combines the issue priority (high 32 bits) and the resource priority (low 32 bits)
     */
    static private long makePriority(int issuePriority, int resourcePriority) {
        // Masking with 0xFFFFFFFFL turns each int into its unsigned 32-bit value, so a negative
        // resource priority cannot spread sign bits into the issue half. Example: issue 1 with
        // resource -1 gives 4294967296 + 4294967295 = 8589934591.
        long issuePriorityLong = (0xFFFFFFFFL & issuePriority);
        long resourcePriorityLong = (0xFFFFFFFFL & resourcePriority);
        return (issuePriorityLong << 32) | resourcePriorityLong;
    }

    /**
     * Looks up the stored issue priority without creating one, so an unknown url uses 0.
     */
    private long makePriority(String url, int resourcePriority) {
        int issuePriority = getIssuePriority(url);
        return makePriority(issuePriority, resourcePriority);
    }

    /**
     * For package a.b this returns a.b.MIBDownloadService.actions.DELETE_NOTIFICATION; onCreate
     * registers the receiver with the same string.
     */
    public static String getDeleteNotificationAction(Context context) {
        return context.getPackageName() + "." + DELETE_NOTIFICATION_ACTION;
    }

    /* 
     * Abstract class for threads that report to a list of listeners
     */
    public abstract class ListenerReporter extends Thread {

        /**
         * Both fields are final and set before start, so the reporter thread sees them fully
         * initialised.
         */
        public final Collection<? extends DownloadListener> mListeners;
        public final String mIssueUrl;

        public ListenerReporter(final String url, final Collection<? extends DownloadListener> listeners) {
            mListeners = listeners;
            mIssueUrl = url;
        }

    }

    public class ReportComplete extends ListenerReporter {

        public ReportComplete(String url, Collection<? extends DownloadListener> list) {
            super(url, list);
        }

        @Override
        public void run() {
            // Thread.run without a Runnable target does nothing, so the loop below does all the
            // work.
            super.run();
            for (DownloadListener listener : mListeners) {
                listener.onComplete(mIssueUrl);
            }
        }
    }

    public class ReportExtractionComplete extends ListenerReporter {

        /**
         * The constructor accepts only IssueDownloadListener collections, which keeps the cast in
         * run valid.
         */
        public ReportExtractionComplete(String url, Collection<? extends IssueDownloadListener> list) {
            super(url, list);
        }

        @Override
        public void run() {
            super.run();
            for (DownloadListener listener : mListeners) {
                ((IssueDownloadListener) listener).onExtractionStarted(mIssueUrl);
            }
        }
    }

    public class ReportExtractionStarted extends ListenerReporter {

        /**
         * Only IssueDownloadListener collections can be passed in, so each cast to
         * IssueDownloadListener succeeds.
         */
        public ReportExtractionStarted(String url, Collection<? extends IssueDownloadListener> list) {
            super(url, list);
        }

        @Override
        public void run() {
            super.run();
            for (DownloadListener listener : mListeners) {
                ((IssueDownloadListener) listener).onExtractionStarted(mIssueUrl);
            }
        }
    }

    public class ReportFailed extends ListenerReporter {

        /**
         * Error code from the constants at the top of the class, passed unchanged to every
         * listener.
         */
        private final int mReason;

        public ReportFailed(String url, Collection<? extends DownloadListener> list, int reason) {
            super(url, list);
            mReason = reason;
        }

        @Override
        public void run() {
            super.run();
            for (DownloadListener listener : mListeners) {
                listener.onFailed(mIssueUrl, mReason);
            }
        }

    }

    public class ReportIssueMetadataComplete extends ListenerReporter {

        /**
         * onMetadataDownloaded builds this with a copy of the url's issue listener set.
         */
        public ReportIssueMetadataComplete(String url, Collection<? extends IssueDownloadListener> list) {
            super(url, list);
        }

        @Override
        public void run() {
            super.run();
            for (DownloadListener listener : mListeners) {
                ((IssueDownloadListener) listener).onMetadataDownloadComplete(mIssueUrl);
            }
        }
    }

    public class ReportProgress extends ListenerReporter {

        /**
         * Progress and total are captured at creation, so each thread reports the values of
         * exactly one update.
         */
        private final long mProgress;
        private final long mTotal;

        public ReportProgress(String url, Collection<? extends DownloadListener> list, long progress, long total) {
            super(url, list);
            mProgress = progress;
            mTotal = total;
        }

        @Override
        public void run() {
            super.run();
            for (DownloadListener listener : mListeners) {
                listener.onProgress(mIssueUrl, mProgress, mTotal);
            }
        }
    }

    /**
     * Callbacks run on the reporter threads, not on the thread that reported the event, so
     * implementations must not assume the main thread.
     */
    public interface DownloadListener {

        void onComplete(final String url);

        void onFailed(final String url, int error);

        void onProgress(final String url, long progress, long total);

    }

    /**
     * Issue listeners also receive extraction start and metadata completion, and they can be
     * registered per url or for all issues.
     */
    public interface IssueDownloadListener extends DownloadListener {

        public void onExtractionStarted(final String url);

        public void onMetadataDownloadComplete(final String url);

    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class SimpleDownloadListener implements DownloadListener {
        @Override
        public void onComplete(String url) {
        }

        @Override
        public void onFailed(String url, int error) {
        }

        @Override
        public void onProgress(String url, long progress, long total) {
        }
    }

    /**
     * No-op issue listener, so callers override only the issue callbacks they need.
     */
    public static class SimpleIssueDownloadListener implements IssueDownloadListener {
        @Override
        public void onComplete(String url) {
        }

        @Override
        public void onFailed(String url, int error) {
        }

        @Override
        public void onProgress(String url, long progress, long total) {
        }

        @Override
        public void onExtractionStarted(String url) {
        }

        @Override
        public void onMetadataDownloadComplete(String url) {
        }
    }
}
