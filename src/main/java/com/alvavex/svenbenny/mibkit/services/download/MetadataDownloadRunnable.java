/*
 * Downloads an issue's metadata into the cache directory with Pinch, then copies the cache into
 * the download directory and tells the service the outcome. If the issue directory has a metadata
 * zip, that one archive is fetched, unzipped with the preview flags, and marked verticals are
 * taken from the extracted issue.xml. Otherwise issue.xml is fetched first, and its vertical links
 * choose which asset entries join the vertical XMLs and thumbnails. In preview mode, only entries
 * whose vertical passes IssueXmlParser are sized and fetched. Progress builds up in mProgress
 * through a throttled listener, and each caught failure is mapped to an error code for
 * onMetadataDownloadFailed.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;

/**
 * Runnable to download metadata
 */
class MetadataDownloadRunnable extends DownloadRunnable {
    /*
     * Constants
     */

    private static final String LOG_TAG = "MetadataDownloadRunnable";

    /*
     * Constructors
     */

    public MetadataDownloadRunnable(MIBDownloadService service, String url, String userAgent, String downloadDirectory, String cacheDirectory, boolean previewEnabled, boolean productPreviewEnabled, boolean isProductEntitled, int productPreviewIndex) {
        super(service, url, userAgent, downloadDirectory, cacheDirectory, previewEnabled, productPreviewEnabled, isProductEntitled, productPreviewIndex);
    }

    /*
     * Methods
     */

    @Override
    public void run() {
        //Get the issue directory
        final IssueDirectory issueDirectory = mService.getIssueDirectory(mUrl, mUserAgent);
        // A missing issue directory is reported with the same ERROR_PINCH code as a missing Pinch
        // instance.
        if (issueDirectory == null) {
            mService.onMetadataDownloadFailed(mUrl, MIBDownloadService.ERROR_PINCH);
            return;
        }

        //Setup pinch
        final Pinch pinch = mService.getPinch(mUrl, mUserAgent);
        if (pinch == null) {
            mService.onMetadataDownloadFailed(mUrl, MIBDownloadService.ERROR_PINCH);
            return;
        }

        final Pinch.ProgressListener progressListener = new Pinch.ProgressListener() {
            @Override
            public void onProgress(long nextBlockSize, long stepBytes, long remoteSize) {
                // stepBytes is added to the running total, so mProgress must be reset to 0 before
                // each download starts; the constructor leaves it at -1.
                mProgress += stepBytes;

                // Throttle updates so as to not update too often (every 500 ms or so)
                long current = System.currentTimeMillis();
                // mLastProgressUpdate starts at 0, so the first callback always reports. A later
                // step that comes within UPDATE_RATE ms of the last report only updates mProgress.
                if (mLastProgressUpdate + MIBDownloadService.UPDATE_RATE < current) {
                    mLastProgressUpdate = current;
                    mService.onMetadataProgress(mUrl, mProgress, mTotalSize);
                }
            }
        };

        //Try to pinch
        try {
            if (issueDirectory.mMetadataZip != null) {
                mProgress = 0;
                // The zip's own size is the total, so progress runs from 0 up to the archive size.
                mTotalSize = issueDirectory.mMetadataZip.getSize();

                pinch.downloadFile(issueDirectory.mMetadataZip, mCacheDirectory, progressListener);
                final File metadataZip = new File(mCacheDirectory + File.separator + issueDirectory.mMetadataZip.getName());
                Unziper.unzip(metadataZip, mCacheDirectory, mService.getApplicationContext(), mPreviewEnabled, mProductPreviewEnabled, mIsProductEntitled, mProductPreviewIndex);
                // The zip is deleted before the cache is copied, so the archive itself never
                // reaches the download directory.
                FileUtils.deleteQuietly(metadataZip);

                List<String> verticals = MIBDownloadService.getMetadataVerticalLinks(new File(mCacheDirectory, "issue.xml"));

                MIBDownloadService.createVerticalDownloadMarkers(new File(mCacheDirectory, "verticals").listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // Only subdirectories of verticals whose name appears among issue.xml's
                        // vertical links get download markers.
                        return file.isDirectory() && verticals.contains(file.getName());
                    }
                }));

                File dir = new File(mCacheDirectory);
                FileUtils.copyDirectory(dir, new File(mDownloadDirectory));
                // The whole cache directory is removed after copying, so the next run starts with
                // an empty cache.
                FileUtils.deleteQuietly(dir);

                mService.onMetadataDownloaded(mUrl);
            } else {
                //Pinch issueXml file
                pinch.downloadFile(issueDirectory.mIssueXml, mCacheDirectory);

                ArrayList<ExtendedZipEntry> filesToDownload = new ArrayList<>();

                //Download all other necessary files
                filesToDownload.addAll(issueDirectory.mVerticalXmls.values());
                filesToDownload.addAll(issueDirectory.mThumbnails);

                // Asset files for verticals
                File issueXml = new File(mCacheDirectory + File.separator + issueDirectory.mIssueXml.getName());
                // issue.xml has to be on disk here because its vertical links pick which asset
                // collections are added; a link with no asset entry is skipped.
                for (String verticalXmlLinkCurrent : MIBDownloadService.getMetadataVerticalLinks(issueXml)) {
                    Collection<ExtendedZipEntry> verticalAssets = issueDirectory.mVerticalAssets.get(verticalXmlLinkCurrent);
                    if (verticalAssets != null) {
                        filesToDownload.addAll(verticalAssets);
                    }
                }

                mProgress = 0;

                // Everything is fetched unless preview and product preview are both on, the
                // product is not entitled and the preview index is above 0. For example, true,
                // true, false, 3 takes the preview branch.
                if(!mPreviewEnabled || !mProductPreviewEnabled || mIsProductEntitled || mProductPreviewIndex <= 0) {
                    long totalSize = 0;
                    for (ExtendedZipEntry verticalExtendedZipEntry : filesToDownload) {
                        long size = verticalExtendedZipEntry.getSize();
                        // One unknown size makes the whole total -1. For example, sizes 100, -1
                        // and 50 give -1, not 149.
                        if (size == -1) {
                            totalSize = -1;
                            break;
                        }
                        totalSize += size;
                    }
                    mTotalSize = totalSize;
                }else{
                    long totalSize = 0;
                    for (ExtendedZipEntry eZipEntry : filesToDownload) {
                        final String temp = eZipEntry.getName().substring(eZipEntry.getName().indexOf("/") + 1);
                        // The vertical is the second path segment: "a/b/c" gives temp "b/c" and
                        // vertical "b". A name with fewer than two slashes makes substring throw.
                        final String vertical = temp.substring(0, temp.indexOf("/"));
                        // The vertical name and the preview index decide inclusion. The same test
                        // runs again in the download loop, so the sized entries and the fetched
                        // entries match.
                        boolean isDownloadedPage = IssueXmlParser.issueXmlParse(issueXml, vertical, mProductPreviewIndex);
                        if(isDownloadedPage) {
                            long size = eZipEntry.getSize();
                            if (size == -1) {
                                totalSize = -1;
                                break;
                            }
                            totalSize += size;
                        }
                    }
                    mTotalSize = totalSize;
                }

                // This repeats the sizing condition so the same set of entries is downloaded as
                // was counted in mTotalSize.
                if(!mPreviewEnabled || !mProductPreviewEnabled || mIsProductEntitled || mProductPreviewIndex <= 0) {
                    for (ExtendedZipEntry verticalExtendedZipEntry : filesToDownload) {
                        pinch.downloadFile(verticalExtendedZipEntry, mCacheDirectory, progressListener);
                    }
                }else{
                    for (ExtendedZipEntry eZipEntry : filesToDownload) {
                        final String temp = eZipEntry.getName().substring(eZipEntry.getName().indexOf("/") + 1);
                        final String vertical = temp.substring(0, temp.indexOf("/"));
                        boolean isDownloadedPage = IssueXmlParser.issueXmlParse(issueXml, vertical, mProductPreviewIndex);
                        if(isDownloadedPage) {
                            pinch.downloadFile(eZipEntry, mCacheDirectory, progressListener);
                        }
                    }
                }

                File dir = new File(mCacheDirectory);
                FileUtils.copyDirectory(dir, new File(mDownloadDirectory));
                FileUtils.deleteQuietly(dir);

                mService.onMetadataDownloaded(mUrl);
            }
        } catch (IOException e) {
            LogUtils.w(LOG_TAG, "Error pinching file", e);
            // SocketException and UnknownHostException map to ERROR_NETWORK; any other IOException
            // maps to ERROR_PINCH.
            mService.onMetadataDownloadFailed(mUrl,
                    isNetworkError(e) ? MIBDownloadService.ERROR_NETWORK : MIBDownloadService.ERROR_PINCH
            );
        } catch (InterruptedException e) {
            LogUtils.w(LOG_TAG, "Download was canceled", e);
            // An interrupted Pinch download is treated as a cancel rather than a network error.
            mService.onMetadataDownloadFailed(mUrl,
                    MIBDownloadService.ERROR_CANCELED
            );
        } catch (ArchiveException e) {
            LogUtils.w(LOG_TAG, "Unable to extract metadata.zip", e);
            // An archive that fails to extract is reported as corrupted data, and the cache is
            // neither copied nor deleted.
            mService.onMetadataDownloadFailed(mUrl,
                    MIBDownloadService.ERROR_CORRUPTED_DATA
            );
        }
    }
}
