/*
 * Downloads one vertical of an issue. It takes the vertical's ZIP entries from the service's issue
 * directory and fetches each one with Pinch into the cache directory, reporting progress along the
 * way. It then copies the cache into the download directory, deletes the cache, and touches a
 * ".downloaded" marker under verticals/<link>. Every outcome ends in exactly one service callback:
 * onVerticalDownloaded on success, or onVerticalDownloadFailed with an error code.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * @see DownloadRunnable
 */
class VerticalDownloadRunnable extends DownloadRunnable {

    private final static String LOG_TAG = "VerticalDownloadRunnable";
    /**
     * Key into issueDirectory.mVerticalAssets and part of the marker path.
     */
    private final String mVerticalLink;

    public VerticalDownloadRunnable(MIBDownloadService service, String url, String userAgent, final String downloadDirectory, String cacheDirectory, String link, boolean is_vertical, boolean is_issue_vertical, boolean is_open_improved, int currentSlide)
    {
        super(service, url, userAgent, downloadDirectory, cacheDirectory, is_vertical, is_issue_vertical, is_open_improved , currentSlide);
        mVerticalLink = link;
    }
    @Override
    public void run()
    {
        IssueDirectory issueDirectory = mService.getIssueDirectory(mUrl, mUserAgent);
        if (issueDirectory == null)
        {
            mService.onVerticalDownloadFailed(mUrl, mVerticalLink, MIBDownloadService.ERROR_PINCH);
            return;
        }

        //Determine sum of zip files for progress report
        long totalSize = 0;
        // Sums the entry sizes, or uses -1 when any size is unknown: sizes 100 and 200 give 300,
        // while 100 and -1 give -1. A missing key leaves 0, and the run then fails below.
        if(issueDirectory.mVerticalAssets.containsKey(mVerticalLink))
        {
            for(ExtendedZipEntry ze : issueDirectory.mVerticalAssets.get(mVerticalLink))
            {
                long fileSize = ze.getSize();
                if(fileSize == -1)
                {
                    totalSize = -1;
                    break;
                }
                totalSize += fileSize;
            }
        }
        mProgress = 0;
        mTotalSize = totalSize;

        // The Pinch check comes before the key check, so a missing Pinch is reported as
        // ERROR_PINCH even when the key is also absent.
        Pinch pinch = mService.getPinch(mUrl, mUserAgent);
        if (pinch == null)
        {
            mService.onVerticalDownloadFailed(mUrl, mVerticalLink, MIBDownloadService.ERROR_PINCH);
            return;
        }

        if(!issueDirectory.mVerticalAssets.containsKey(mVerticalLink))
        {
            LogUtils.e(LOG_TAG, "Unable to find key: " + mVerticalLink);
            mService.onVerticalDownloadFailed(mUrl, mVerticalLink, MIBDownloadService.ERROR_CORRUPTED_DATA);
            return;
        }

        try
        {
            for(ExtendedZipEntry ze : issueDirectory.mVerticalAssets.get(mVerticalLink))
            {
                //Download and extract vertical contents
                pinch.downloadFile(ze, mCacheDirectory, new Pinch.ProgressListener()
                {
                    @Override
                    public void onProgress(long bytesRead, long deltaBytes, long totalBytes)
                    {
                        // Accumulates across all entries, so progress covers the whole vertical
                        // rather than each file.
                        mProgress += deltaBytes;

                        // report progress at most every 500 ms
                        final long currentTimestamp = System.currentTimeMillis();
                        // Reports only after UPDATE_RATE has passed since the last report, so the
                        // final bytes may go unreported; the completion callback follows instead.
                        if (mLastProgressUpdate + MIBDownloadService.UPDATE_RATE < currentTimestamp)
                        {
                            mLastProgressUpdate = currentTimestamp;
                            mService.onVerticalProgress(mUrl, mVerticalLink, mProgress, mTotalSize);
                        }
                    }
                });
            }

            //Move the extracted folder to its final destination
            File extractedContent = new File(mCacheDirectory);
            // Copies the whole cache directory and then deletes it, so anything else in the cache
            // is moved too; deleteQuietly ignores a failed delete.
            FileUtils.copyDirectory(extractedContent, new File(mDownloadDirectory));
            FileUtils.deleteQuietly(extractedContent);

            // A failed marker write is ignored, and the vertical is still reported as downloaded.
            try
            {
                //create downloaded file, used as indication that a vertical is downloaded
                FileUtils.touch(new File(mDownloadDirectory + File.separator + "verticals" + File.separator + mVerticalLink + File.separator + ".downloaded"));
            }
            catch (IOException ignored)
            {
            }

        }
        catch (InterruptedException e)
        {
            LogUtils.w(LOG_TAG, "Vertical download interrupted", e);
            mService.onVerticalDownloadFailed(mUrl, mVerticalLink, MIBDownloadService.ERROR_CANCELED);
            return;
        }
        catch (IOException e) {
            LogUtils.w(LOG_TAG, "Unable to download vertical", e);
            // isNetworkError separates connection problems from other I/O failures.
            mService.onVerticalDownloadFailed(mUrl, mVerticalLink, isNetworkError(e) ? MIBDownloadService.ERROR_NETWORK : MIBDownloadService.ERROR_PINCH);
            return;
        }
        // Reached only when every entry was fetched and the copy succeeded.
        mService.onVerticalDownloaded(mUrl, mVerticalLink);
    }

    /**
     * @return Link to the vertical that is affected by the download
     */
    public String getVerticalLink()
    {
        return mVerticalLink;
    }

}
