/*
 * One process-wide instance keeps a concurrent map from issue url to download id, filled by
 * addDownloadId; adding the same url again replaces its earlier id.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The issue downloads in flight on the OkHttp path: issue url key to download id.
 */
public class CancelDownloadSingleton {

    private static final CancelDownloadSingleton sInstance = new CancelDownloadSingleton();

    /**
     * ConcurrentHashMap allows access from several threads and rejects null keys or ids.
     */
    private final Map<String, Integer> mDownloadIds = new ConcurrentHashMap<>();
    private int mShowArchiveButton;

    public static CancelDownloadSingleton getInstance() {
        return sInstance;
    }

    public Map<String, Integer> getDownloadIds() {
        return mDownloadIds;
    }

    public void addDownloadId(String issueUrl, int downloadId) {
        mDownloadIds.put(issueUrl, downloadId);
    }

    public void setShowArchiveButton(int showArchiveButton) {
        mShowArchiveButton = showArchiveButton;
    }
}
