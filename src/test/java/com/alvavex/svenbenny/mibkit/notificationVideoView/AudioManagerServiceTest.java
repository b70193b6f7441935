/*
 * Tests how AudioManagerService pauses and resumes the player that VideoViewServiceHandler holds
 * statically. Player is a minimal MediaPlayerControl that records whether it is playing and where
 * it is, starting at 5000 ms. The phone-state permission is granted before the service is created,
 * and the test then drives call states through ShadowTelephonyManager and calls the focus listener
 * the service passed in its last audio focus request. The expected behaviour is: a ringing call
 * pauses and an idle state resumes, no resume when paused under 1000 ms, a transient focus loss
 * leaves playback running and a permanent loss pauses it.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.MediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioManagerServiceTest {
    /**
     * position is a plain field so the test can move the player to a point below one second.
     */
    static class Player implements MediaController.MediaPlayerControl {
        boolean playing = true;
        int position = 5000;
        public void start() { playing = true; }
        public void pause() { playing = false; }
        public int getDuration() { return 60000; }
        public int getCurrentPosition() { return position; }
        public void seekTo(int pos) { position = pos; }
        public boolean isPlaying() { return playing; }
        public int getBufferPercentage() { return 100; }
        public boolean canPause() { return true; }
        public boolean canSeekBackward() { return true; }
        public boolean canSeekForward() { return true; }
        public int getAudioSessionId() { return 0; }
    }

    @Test
    public void pausesForCallsAndFocusLoss() {
        Application app = RuntimeEnvironment.getApplication();
        Player player = new Player();
        VideoViewServiceHandler.setPlayer(player);
        VideoViewServiceHandler.setIsVideoPlaying(false);   // static: another test's player may have set it
        // The permission is granted before the service is created, because creation is when the
        // service starts listening.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildService(AudioManagerService.class).create();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Call-state callbacks run on the main looper, so it has to be drained before checking the
        // player.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.playing);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.playing);

        // a video paused in its first second is not resumed after the call
        player.position = 900;
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Both state changes are queued before the looper is drained, and the player is left
        // paused at 900 ms.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.playing);

        player.playing = true;
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The listener is the one the service supplied in its focus request, so calling it
        // directly mimics the system taking focus away.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(player.playing);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.playing);

        // a new start replaces the last one's listeners instead of adding to them
        AudioManager.OnAudioFocusChangeListener first = shadowOf(audio).getLastAudioFocusRequest().listener;
        Robolectric.buildService(AudioManagerService.class).create();
        // The second service's start abandons the first listener, which is the one recorded before
        // it was created.
        assertSame(first, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
