package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.widget.MediaController;

/**
 * Holds the video player that AudioManagerService pauses and resumes, and whether a video has
 * just been started.
 */
public class VideoViewServiceHandler {
    private static MediaController.MediaPlayerControl sPlayer;
    private static boolean sIsVideoPlaying;

    public static MediaController.MediaPlayerControl getPlayer() {
        return sPlayer;
    }

    public static void setPlayer(MediaController.MediaPlayerControl player) {
        sPlayer = player;
    }

    public static boolean isVideoPlaying() {
        return sIsVideoPlaying;
    }

    public static void setIsVideoPlaying(boolean isVideoPlaying) {
        sIsVideoPlaying = isVideoPlaying;
    }
}
