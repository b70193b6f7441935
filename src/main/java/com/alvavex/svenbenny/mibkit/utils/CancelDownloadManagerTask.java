package com.alvavex.svenbenny.mibkit.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The issue urls with a session token whose system download is in flight.
 */
public class CancelDownloadManagerTask {

    private static final CancelDownloadManagerTask sInstance = new CancelDownloadManagerTask();

    private final List<String> mIssueUrls = new CopyOnWriteArrayList<>();

    public static CancelDownloadManagerTask getInstance() {
        return sInstance;
    }

    public List<String> getIssueUrls() {
        return mIssueUrls;
    }

    public void addIssueUrl(String issueUrl) {
        mIssueUrls.add(issueUrl);
    }
}
