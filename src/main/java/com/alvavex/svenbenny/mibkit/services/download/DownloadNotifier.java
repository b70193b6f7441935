package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.alvavex.svenbenny.mibkit.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Basic implementation of a download notifier. Different implementations can handle the download events
 * in different ways.
 */
public abstract class DownloadNotifier {
    /*
     * Constants
     */

    public static final String NOTIFICATION_TAG = "MIBDownloadService";
    /**
     * Values for DownloadItem's type. The notifier texts add the vertical link only for
     * TYPE_VERTICAL and print the bare number for other types.
     */
    public static final int TYPE_METADATA = 0;
    public static final int TYPE_VERTICAL = 1;
    public static final int TYPE_ISSUE = 2;

    /*
     * Methods
     */

    /**
     * Cancel a notification
     * @param context the context
     * @param id the notification id
     */
    public static void cancel(Context context, int id) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under NOTIFICATION_TAG, so only the same tag and id pair clears
        // one. The id alone does not.
        nm.cancel(NOTIFICATION_TAG, id);
    }

    /**
     * Get a {@link PendingIntent} for when a notification is deleted or swiped
     * @param context the context to use
     * @param id the notification id to make the PendingIntent for
     * @param extras any extra data
     * @return the intent
     */
    public static PendingIntent getDeleteIntent(Context context, int id, Bundle extras) {
        // Intents that differ only in extras match the same PendingIntent, so the request code id
        // is what keeps the delete intents of different notifications apart. FLAG_IMMUTABLE exists
        // only from M, so older releases get a one-shot intent instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getBroadcast(context, id,
                    new Intent(MIBDownloadService.getDeleteNotificationAction(context)).putExtras(extras),
                    PendingIntent.FLAG_IMMUTABLE // Required flags, included in version M
            );
        }else{
            return PendingIntent.getBroadcast(context, id,
                    new Intent(MIBDownloadService.getDeleteNotificationAction(context)).putExtras(extras),
                    PendingIntent.FLAG_ONE_SHOT
            );
        }
    }

    /**
     * Show a notification
     * @param context the context
     * @param id the notification id
     * @param notification the notification to make
     */
    public static void notify(Context context, int id, Notification notification) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From O on a notification is shown only on a channel; the channel id is NOTIFICATION_TAG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_TAG, NOTIFICATION_TAG, NotificationManager.IMPORTANCE_LOW));
        }
        // The id is scoped to NOTIFICATION_TAG, so it does not clash with an untagged notification
        // that has the same number.
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    /**
     * Show a notification
     * @param context the context
     * @param id the notification id
     * @param notification the notification to make
     * @param nm the {@link NotificationManager}
     */
    public static void notify(Context context, int id, Notification notification, NotificationManager nm) {
        // Lets callers reuse a NotificationManager they already hold. context is not used here.
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    /**
     * The notifier instructs the service to restore any state specific to it
     * @param state the state object
     */
    public abstract void onRestoreState(JSONObject state);

    /**
     * Collect save state
     * @return the save state
     */
    public abstract JSONObject onSaveState();

    /**
     * Handle a download being added
     * @param context the context
     * @param item the item that was added
     */
    public abstract void onDownloadAdded(Context context, DownloadItem item);

    /**
     * Handle a completed download
     * @param context the context
     * @param item the item that was downloaded
     */
    public abstract void onDownloadComplete(Context context, DownloadItem item);

    /**
     * Handle a failed download
     * @param context the context
     * @param item the item that failed
     * @param reason the failure reason
     */
    public abstract void onDownloadFailed(Context context, DownloadItem item, int reason);

    /**
     * Handle download progress
     * @param context the context
     * @param item the item making progress
     */
    public abstract void onDownloadProgress(Context context, DownloadItem item, long progress, long total);

    /**
     * Notify an extraction has begun
     * @param context the context
     * @param item the issue download
     */
    public abstract void onExtractionStarted(Context context, DownloadItem item);

    /**
     * Handle a notification being removed
     * @param context the context
     * @param downloads the extras of the removed notification
     */
    public abstract void onNotificationRemoved(Context context, Bundle downloads);

    /**
     * Class to represent a single issue to be downloaded
     */
    public static class DownloadItem implements Comparable<DownloadItem> {
        /**
         * The priority of this item
         */
        private long mPriority;
        /**
         * The URL for the issue
         */
        private String mIssueUrl;
        /**
         * The type of download related to this
         */
        private int mType;
        /**
         * The URL of the vertical this download is based on if applicable
         */
        private String mVerticalLink;

        /**
         * Constructor
         * @param type the type of download
         * @param issueUrl the URL of the issue
         */
        public DownloadItem(int type, String issueUrl) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            // -1 means no priority was given. compareTo sorts ascending, so such an item comes
            // before any item with priority 0 or more.
            mPriority = -1;
        }

        /**
         * Constructor
         * @param type the type of download
         * @param issueUrl the URL of the issue
         * @param priority the download priority of this item
         */
        public DownloadItem(int type, String issueUrl, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            mPriority = priority;
        }

        /**
         * Constructor
         * @param type the type of download
         * @param issueUrl the URL of the issue
         * @param verticalLink the vertical link
         */
        public DownloadItem(int type, String issueUrl, String verticalLink) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            mPriority = -1;
        }

        /**
         * Constructor
         * @param type the type of download
         * @param issueUrl the URL of the issue
         * @param verticalLink the vertical link
         * @param priority the download priority of this item
         */
        public DownloadItem(int type, String issueUrl, String verticalLink, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            mPriority = priority;
        }

        /**
         * Identity is type, issue URL and vertical link. Priority is ignored, so two items that
         * differ only in priority are equal. mIssueUrl must be non-null or this throws.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DownloadItem that = (DownloadItem) o;

            if (mType != that.mType) return false;
            if (!mIssueUrl.equals(that.mIssueUrl)) return false;
            return !(mVerticalLink != null ? !mVerticalLink.equals(that.mVerticalLink) : that.mVerticalLink != null);
        }

        /**
         * Uses the same fields as equals. DownloadNotifierImpl uses this value as the notification
         * id, so one item's added, progress, complete and failed notifications replace each other.
         */
        @Override
        public int hashCode() {
            int result = mType;
            result = 31 * result + mIssueUrl.hashCode();
            result = 31 * result + (mVerticalLink != null ? mVerticalLink.hashCode() : 0);
            return result;
        }

        /**
         * Orders by priority ascending, then issue URL, then type, then vertical link. If either
         * vertical link is null, the items compare as 0.
         */
        @Override
        public int compareTo(DownloadItem downloadItem) {
            if(mPriority < downloadItem.mPriority) {
                return -1;
            }else if (mPriority > downloadItem.mPriority) {
                return 1;
            }else {
                int issueCompare = mIssueUrl.compareTo(downloadItem.mIssueUrl);
                if (issueCompare != 0) {
                    return issueCompare;
                }else {
                    if (mType < downloadItem.mType) {
                        return -1;
                    } else if (mType > downloadItem.mType) {
                        return 1;
                    } else if (mVerticalLink != null && downloadItem.mVerticalLink != null) {
                        return mVerticalLink.compareTo(downloadItem.mVerticalLink);
                    } else {
                        return 0;
                    }
                }
            }
        }

        /**
         * Getter for issue URL
         * @return the issue URL
         */
        public String getIssueUrl() {
            return mIssueUrl;
        }

        /**
         * Get the download priority
         * @return download priority
         */
        public long getPriority() {
            return mPriority;
        }

        /**
         * Getter for the type
         * @return the type
         */
        public int getType() {
            return mType;
        }

        /**
         * Getter for the vertical link
         * @return the vertical link
         */
        public String getVerticalLink() {
            return mVerticalLink;
        }
    }

    /**
     * Tracks the items seen for each issue URL and the last progress for each item. Each item's
     * notification is posted with item.hashCode() as its id.
     */
    public static class DownloadNotifierImpl extends DownloadNotifier {
        /**
         * Keyed by issue URL. Each list holds at most one item per equals identity, and the most
         * recent one is last.
         */
        public Map<String, List<DownloadItem>> mDownloads;
        /**
         * The pair holds (progress, total) as passed to onDownloadProgress.
         */
        public Map<DownloadItem, Pair<Long, Long>> mProgresses;

        public DownloadNotifierImpl() {
            mDownloads = new HashMap<>();
            mProgresses = new HashMap<>();
        }

        @Override
        public void onRestoreState(JSONObject state) {

        }

        @Override
        public JSONObject onSaveState() {
            return null;
        }

        @Override
        public void onDownloadAdded(Context context, DownloadItem item) {
            if(!mDownloads.containsKey(item.getIssueUrl())) {
                mDownloads.put(item.getIssueUrl(), new ArrayList<DownloadItem>());
                mDownloads.get(item.getIssueUrl()).add(item);
            }else {
                List<DownloadItem> downloads = mDownloads.get(item.getIssueUrl());
                int index = downloads.indexOf(item);
                if( index == -1 ) {
                    downloads.add(item);
                }else {
                    // equals ignores priority, so the stored item may be an older instance.
                    // Replacing it keeps the latest instance and moves it to the end.
                    downloads.remove(index);
                    downloads.add(item);
                }
            }

            // Example: "a/b/issue/content" becomes "a/b/issue", then "issue". With no "/" at all,
            // lastIndexOf gives -1 and the whole string is kept.
            String name = item.getIssueUrl().replace("/content", "");
            name = name.substring(name.lastIndexOf("/") + 1);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_TAG)
                    .setSmallIcon(R.drawable.ic_download_service)
                    .setContentTitle("Download Added")
                    .setContentText("Download added for " + name + (item.getType() == DownloadNotifier.TYPE_VERTICAL ? " - " + item.getVerticalLink() : " t: " + item.getType()))
                    .setWhen(System.currentTimeMillis())
            ;
            // Reuses the item's id, so this notification is replaced by later progress, complete
            // or failed ones for the same item.
            notify(context, item.hashCode(), builder.build());
        }

        @Override
        public void onDownloadComplete(Context context, DownloadItem item) {
            String name = item.getIssueUrl().replace("/content", "");
            name = name.substring(name.lastIndexOf("/") + 1);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_TAG)
                    .setSmallIcon(R.drawable.ic_download_service)
                    .setContentTitle("Download Complete")
                    .setContentText("Download complete for " + name + (item.getType() == DownloadNotifier.TYPE_VERTICAL ? " - " + item.getVerticalLink() : " t: " + item.getType()))
                    .setWhen(System.currentTimeMillis())
            ;
            notify(context, item.hashCode(), builder.build());
        }

        @Override
        public void onDownloadFailed(Context context, DownloadItem item, int reason) {
            String name = item.getIssueUrl().replace("/content", "");
            name = name.substring(name.lastIndexOf("/") + 1);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_TAG)
                    .setSmallIcon(R.drawable.ic_download_service)
                    .setContentTitle("Download Failed")
                    .setContentText("Download failed for " + name + (item.getType() == DownloadNotifier.TYPE_VERTICAL ? " - " + item.getVerticalLink() : " t: " + item.getType()) + " due to " + reason)
                    .setWhen(System.currentTimeMillis())
            ;
            notify(context, item.hashCode(), builder.build());
        }

        @Override
        public void onDownloadProgress(Context context, DownloadItem item, long progress, long total) {
            mProgresses.put(item, new Pair<Long, Long>(progress, total));

            if(!mDownloads.containsKey(item.getIssueUrl())) {
                mDownloads.put(item.getIssueUrl(), new ArrayList<DownloadItem>());
                mDownloads.get(item.getIssueUrl()).add(item);
            }else {
                List<DownloadItem> downloads = mDownloads.get(item.getIssueUrl());
                int index = downloads.indexOf(item);
                if( index == -1 ) {
                    downloads.add(item);
                }else {
                    downloads.remove(index);
                    downloads.add(item);
                }
            }

            mProgresses.put(item, new Pair<Long, Long>(progress, total));

            String name = item.getIssueUrl().replace("/content", "");
            name = name.substring(name.lastIndexOf("/") + 1);
            // Either value being -1 makes the bar indeterminate; DownloadRunnable starts both at
            // -1. The notification is ongoing until a complete or failed notification with the
            // same id replaces it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_TAG)
                    .setSmallIcon(R.drawable.ic_download_service)
                    .setContentTitle("Downloading")
                    .setContentText("Downloading " + name + (item.getType() == DownloadNotifier.TYPE_VERTICAL ? " - " + item.getVerticalLink() : " t: " + item.getType()))
                    .setProgress((int) total, (int) progress, progress == -1 || total == -1)
                    .setOngoing(true)
            ;
            notify(context, item.hashCode(), builder.build());
        }

        @Override
        public void onExtractionStarted(Context context, DownloadItem item) {

        }

        @Override
        public void onNotificationRemoved(Context context, Bundle downloadItems) {

        }
    }
}
