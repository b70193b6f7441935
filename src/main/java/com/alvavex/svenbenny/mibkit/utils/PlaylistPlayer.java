/*
 * Plays a list of audio files through the inherited media player, one item at a time. The
 * constructor copies the list and registers the player as its own completion listener, so when an
 * item ends onCompletion moves on or stops. play, playNext and playPrevious all go through
 * play(index), which sets the current index and restarts the player on that item; getMetadata
 * reads an item's tags with a separate retriever and leaves playback alone.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an issue's playlist items one after another.
 */
public class PlaylistPlayer extends AlvavexMediaPlayer implements MediaPlayer.OnCompletionListener {
    private static final String LOG_TAG = "PlaylistPlayer";

    private final List<PlaylistItem> mItems;
    /**
     * -1 means nothing has played yet; playNext then starts item 0 and playPrevious the last item.
     */
    private int mCurrentItemIndex = -1;

    public PlaylistPlayer(List<PlaylistItem> items) {
        // Copied so later changes to the caller's list can't shift indexes under a playing item.
        mItems = new ArrayList<>(items);
        setOnCompletionListener(this);
    }

    public int count() {
        return mItems.size();
    }

    public int getCurrentItemIndex() {
        return mCurrentItemIndex;
    }

    public MediaMetaData getMetadata(int index) {
        MediaMetaData md = new MediaMetaData();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mItems.get(index).mPath);
            md.mTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            md.mArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            md.mAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            md.mDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            LogUtils.w(LOG_TAG, "no metadata for " + mItems.get(index).mPath, e);
        } finally {
            try {
                // Runs in finally so the retriever is released whether or not reading the tags
                // failed.
                retriever.release();
            } catch (IOException | RuntimeException ignore) {
            }
        }
        return md;
    }

    /** Starts the item at index from its beginning; an item that can't play stays current, silent. */
    public void play(int index) {
        if (index < 0 || index >= mItems.size()) return;
        mCurrentItemIndex = index;
        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // accepted, so switching items works from any earlier state.
            reset();
            setDataSource(mItems.get(index).mPath);
            prepare();
            mInitialized = true;
            start();
        } catch (IOException | RuntimeException e) {
            LogUtils.e(LOG_TAG, "cannot play " + mItems.get(index).mPath, e);
        }
    }

    public void playNext() {
        if (mItems.isEmpty()) return;
        // Wraps around: with 3 items and current index 2 this plays (2 + 1) % 3 = 0.
        play((mCurrentItemIndex + 1) % mItems.size());
    }

    public void playPrevious() {
        if (mItems.isEmpty()) return;
        play(mCurrentItemIndex <= 0 ? mItems.size() - 1 : mCurrentItemIndex - 1);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances only inside the list; after the last item playback stops instead of wrapping as
        // playNext would.
        if (mCurrentItemIndex + 1 < mItems.size()) {
            playNext();
        } else {
            stop();
        }
    }
}
