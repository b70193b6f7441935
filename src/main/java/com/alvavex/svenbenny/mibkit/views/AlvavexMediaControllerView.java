/*
 * Horizontal, centered row of three image buttons that drive an AlvavexMediaPlayer. The middle
 * button toggles the player by default, and forceUpdate swaps its icon between play and pause to
 * match whether the player is playing; previous and next do nothing until setPrevNextListeners
 * gives them listeners.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

/**
 * Previous, play/pause and next buttons for a media player.
 */
public class AlvavexMediaControllerView extends LinearLayout {
    private AlvavexMediaPlayer mPlayer;
    private final ImageButton mPrevButton;
    private final ImageButton mPauseButton;
    private final ImageButton mNextButton;

    public AlvavexMediaControllerView(Context context) {
        this(context, null);
    }

    public AlvavexMediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Added in this order, so they appear left to right as previous, play/pause, next.
        mPrevButton = addButton(context, android.R.drawable.ic_media_previous);
        mPauseButton = addButton(context, android.R.drawable.ic_media_play);
        mNextButton = addButton(context, android.R.drawable.ic_media_next);
        // Default action; setPlayPauseButtonListener replaces it, since a view keeps only one
        // click listener, and then doPauseResume no longer runs on clicks to refresh the icon.
        mPauseButton.setOnClickListener(v -> doPauseResume());
    }

    private ImageButton addButton(Context context, int icon) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        addView(button);
        return button;
    }

    public void setMediaPlayer(AlvavexMediaPlayer player) {
        mPlayer = player;
        forceUpdate();
    }

    /**
     * Mind the order: the first argument goes to the next button, the second to the previous one.
     */
    public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
        mNextButton.setOnClickListener(next);
        mPrevButton.setOnClickListener(prev);
    }

    public void setPlayPauseButtonListener(OnClickListener listener) {
        mPauseButton.setOnClickListener(listener);
    }

    /** Pauses a playing player, otherwise starts it. */
    public void doPauseResume() {
        if (mPlayer == null) return;
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        forceUpdate();
    }

    /** Shows the button for the action the player is ready for. */
    public void forceUpdate() {
        // With no player set the play icon shows.
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
