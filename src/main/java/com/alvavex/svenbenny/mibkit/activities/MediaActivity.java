package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.notificationVideoView.AudioManagerService;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;

/**
 * Plays a video file full screen with the platform's media controls.
 */
public class MediaActivity extends Activity {

    private static final String EXTRA_PATH = "media_path";

    /**
     * @param path the video file to play
     * @return the extras that start this activity on the file
     */
    public static Bundle createBundle(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PATH, path);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        VideoView videoView = findViewById(R.id.media_video);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(getIntent().getStringExtra(EXTRA_PATH));
        videoView.start();
        // pauses the video on a call or when audio focus is lost, and resumes it after
        VideoViewServiceHandler.setPlayer(videoView);
        VideoViewServiceHandler.setIsVideoPlaying(true);
        AudioManagerService.enqueueWork(this, new Intent());
    }
}
