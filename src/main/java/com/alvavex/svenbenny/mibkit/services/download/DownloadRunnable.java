package com.alvavex.svenbenny.mibkit.services.download;

import guru.benson.pinch.ExtendedZipEntry;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Runnable for downloading content
 */
abstract class DownloadRunnable implements Runnable {
    /*
     * Fields
     */

    /**
     * The service that handles these downloads
     */
    public final MIBDownloadService mService;

    /**
     * The URL of the item to download
     */
    public String mUrl;

    /**
     * The user-agent to use
     */
    public String mUserAgent;

    /**
     * The directory to store files in
     */
    public String mDownloadDirectory;

    /**
     * The directory to cache files in
     */
    public String mCacheDirectory;

    /**
     * The number of bytes currently downloaded
     */
    public volatile long mProgress;

    /**
     * The total size of the item in question
     */
    public volatile long mTotalSize;

    /**
     * The timestamp of the last progress update
     */
    public long mLastProgressUpdate;

    public boolean mPreviewEnabled;

    public boolean mProductPreviewEnabled;

    public boolean mIsProductEntitled;

    public int mProductPreviewIndex;

    /**
     * Constructor
     * @param service the service for the download
     * @param url the url to download
     * @param userAgent the user-agent to use
     */
    public DownloadRunnable(MIBDownloadService service, String url, String userAgent, String downloadDirectory, String cacheDirectory, boolean previewEnabled, boolean productPreviewEnabled, boolean isProductEntitled, int productPreviewIndex) {
        mService = service;
        mUrl = url;
        mUserAgent = userAgent;
        mDownloadDirectory = downloadDirectory;
        mCacheDirectory = cacheDirectory;
        // -1 marks progress and size as unknown until a download sets them. The notifier shows -1
        // as an indeterminate bar.
        mProgress = -1;
        mTotalSize = -1;
        mLastProgressUpdate = 0;

        mPreviewEnabled = previewEnabled;
        mProductPreviewEnabled = productPreviewEnabled;
        mIsProductEntitled = isProductEntitled;
        mProductPreviewIndex = productPreviewIndex;
    }

    /**
     * Compares only the configuration. Progress fields are left out, so a running download equals
     * a fresh runnable for the same target. All four string fields must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadRunnable that = (DownloadRunnable) o;

        if (!mCacheDirectory.equals(that.mCacheDirectory)) return false;
        if (!mDownloadDirectory.equals(that.mDownloadDirectory)) return false;
        if (!mUrl.equals(that.mUrl)) return false;
        if (!mUserAgent.equals(that.mUserAgent)) return false;

        if (!(mPreviewEnabled == that.mPreviewEnabled)) return false;
        if (!(mProductPreviewEnabled == that.mProductPreviewEnabled)) return false;
        if (!(mIsProductEntitled == that.mIsProductEntitled)) return false;
        return mProductPreviewIndex == that.mProductPreviewIndex;
    }

    /**
     * Uses the same fields as equals so that equal runnables hash alike.
     */
    @Override
    public int hashCode() {
        int result = mUrl.hashCode();
        result = 31 * result + mUserAgent.hashCode();
        result = 31 * result + mDownloadDirectory.hashCode();
        result = 31 * result + mCacheDirectory.hashCode();

        result = 31 * result + (mPreviewEnabled ? 1 : 0);
        result = 31 * result + (mProductPreviewEnabled ? 1 : 0);
        result = 31 * result + (mIsProductEntitled ? 1 : 0);
        result = 31 * result + mProductPreviewIndex;

        return result;
    }

    /*
     * Getters & Setters
     */

    public String getCacheDirectory() {
        return mCacheDirectory;
    }

    public String getDownloadDirectory() {
        return mDownloadDirectory;
    }

    public String getIssueUrl() {
        return mUrl;
    }

    public long getProgress() {
        return mProgress;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    /*
     * Methods
     */

    /**
     * Ensure an entire file was downloaded properly before proceeding
     * @param zipEntry the zip entry to check the size of
     * @return if the file was downloaded appropriately
     */
    public boolean isEntryDownloaded(ExtendedZipEntry zipEntry) {
        // The entry size must be positive, so entries of size 0 or unknown size (-1) never count
        // as downloaded. A missing file has length 0 and fails the exact length match.
        return zipEntry.getSize() > 0 && new File(mDownloadDirectory + File.separator + zipEntry.getName()).length() == zipEntry.getSize();
    }

    /**
     * When Pinch tells us that a network error occurred we call this to determine the error type and
     * handle it properly.
     * @param error the exception in question
     * @return if the error was an error we consider a network error
     */
    public boolean isNetworkError(IOException error) {
        // Subclasses count too; for example, ConnectException is a SocketException.
        // SocketTimeoutException does not count, since it is not a SocketException.
        return SocketException.class.isInstance(error) ||
                UnknownHostException.class.isInstance(error);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DownloadRunnable{");
        sb.append("mUrl='").append(mUrl).append('\'');
        sb.append(", mUserAgent='").append(mUserAgent).append('\'');
        sb.append(", mDownloadDirectory='").append(mDownloadDirectory).append('\'');
        sb.append(", mCacheDirectory='").append(mCacheDirectory).append('\'');
        sb.append(", mProgress=").append(mProgress);
        sb.append(", mTotalSize=").append(mTotalSize);
        sb.append(", mLastProgressUpdate=").append(mLastProgressUpdate);

        sb.append(", mPreviewEnabled=").append(mPreviewEnabled);
        sb.append(", mProductPreviewEnabled=").append(mProductPreviewEnabled);
        sb.append(", mIsProductEntitled=").append(mIsProductEntitled);
        sb.append(", mProductPreviewIndex=").append(mProductPreviewIndex);

        sb.append('}');
        return sb.toString();
    }
}
