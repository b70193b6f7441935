package com.alvavex.svenbenny.mibkit.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The issue urls with a session token whose system download is in flight.
 */
public class CancelDownloadManagerTask {

    private static final CancelDownloadManagerTask sInstance = new CancelDownloadManagerTask();

    private final List<String> mArray = new CopyOnWriteArrayList<>();

    public static CancelDownloadManagerTask getInstance() {
        return sInstance;
    }

    public List<String> getArray() {
        return mArray;
    }

    public void addToArray(String issueUrl) {
        mArray.add(issueUrl);
    }
}
