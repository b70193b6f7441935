package com.alvavex.svenbenny.mibkit.utils;

/**
 * Title, artist, album and duration (milliseconds, as text) of a playlist item. Unknown texts are
 * null; an unknown duration is "0", which the playlist views show as 00:00.
 */
public class MediaMetaData {
    public String mTitle;
    public String mArtist;
    public String mAlbum;
    public String mDuration = "0";
}
