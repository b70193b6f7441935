package com.alvavex.svenbenny.mibkit.events;

/**
 * Asks the issue download of the given url (without its query) to stop; cancel task 1 cancels.
 */
public class CancelDownloadMibEvent {

    private final int mCancelTask;
    private final String mIssueUrlKey;

    public CancelDownloadMibEvent(int cancelTask, String issueUrlKey) {
        mCancelTask = cancelTask;
        mIssueUrlKey = issueUrlKey;
    }

    public int getCancelTask() {
        return mCancelTask;
    }

    public String getIssueUrlKey() {
        return mIssueUrlKey;
    }
}
