/*
 * Launches MediaActivity with the extras from MediaActivity.createBundle and checks its VideoView
 * through the Robolectric shadow. The view must carry the given path, must have been started, and
 * must be the same object that VideoViewServiceHandler holds as its static player.
 */
package com.alvavex.svenbenny.mibkit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaActivityTest {
    @Test
    public void playsTheVideoFileItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaActivity.class);
        intent.putExtras(MediaActivity.createBundle("/issues/1_clip/data"));
        // setup() takes the activity through create, start and resume, so any start() call made in
        // those steps is recorded by the shadow.
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        VideoView view = activity.findViewById(R.id.media_video);
        ShadowVideoView video = shadowOf(view);
        assertEquals("/issues/1_clip/data", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // handed to the audio-focus service, which pauses it on a call
        assertSame(view, VideoViewServiceHandler.getPlayer());
    }
}
