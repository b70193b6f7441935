/*
 * Wraps MediaPlayer so that one registered listener hears about start, pause and stop, each
 * reported after the base call returns; reset also clears the initialized flag.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that tells a listener when it starts, pauses or stops.
 */
public class AlvavexMediaPlayer extends MediaPlayer {

    public interface OnMediaStateChangedListener {
        void onPause(AlvavexMediaPlayer player);

        void onStart(AlvavexMediaPlayer player);

        void onStop(AlvavexMediaPlayer player);
    }

    /**
     * A single listener: setting another replaces it, and null turns the callbacks off.
     */
    private OnMediaStateChangedListener mListener;
    protected boolean mInitialized;

    public void setOnMediaStateChangedListener(OnMediaStateChangedListener listener) {
        mListener = listener;
    }

    /** True once a data source has been prepared. */
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public void start() throws IllegalStateException {
        // If the base call throws IllegalStateException, the listener is not told.
        super.start();
        if (mListener != null) mListener.onStart(this);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        if (mListener != null) mListener.onPause(this);
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        if (mListener != null) mListener.onStop(this);
    }

    @Override
    public void reset() {
        super.reset();
        // A reset player has no data source, so it counts as uninitialized until it is prepared
        // again.
        mInitialized = false;
    }
}
