package com.alvavex.svenbenny.mibkit.utils;

/**
 * One audio file of an issue's playlist, as listed by a vertical.
 */
public class PlaylistItem {
    public final String mPath;

    public PlaylistItem(String path) {
        mPath = path;
    }
}
