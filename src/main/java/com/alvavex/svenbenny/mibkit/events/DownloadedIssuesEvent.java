package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted when an issue download has finished.
 */
public class DownloadedIssuesEvent {
    public int mDownloadedIssuesButton;
}
