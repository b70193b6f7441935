package com.alvavex.svenbenny.mibkit.utils;

/**
 * Title, artist, album and duration (milliseconds, as text) of a playlist item; null when unknown.
 */
public class MediaMetaData {
    public String mTitle;
    public String mArtist;
    public String mAlbum;
    public String mDuration;
}
