/*
 * Pauses and resumes the shared video player from VideoViewServiceHandler in response to audio
 * focus and phone calls. Creating the service requests music focus and registers a call-state
 * listener: a TelephonyCallback from Android S on, which is registered only when READ_PHONE_STATE
 * is granted, and a PhoneStateListener below S. A permanent focus loss goes to
 * handleVideoPlayback. A ringing or off-hook call pauses a playing video and sets isCallIdle,
 * which lets the following idle state resume it. Each creation first runs the static runnable that
 * the previous creation stored, then stores its own.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

public class AudioManagerService extends JobIntentService
{
    /**
     * Job id handed to JobIntentService.enqueueWork; every enqueue of this service uses the same
     * id.
     */
    private static final int JOB_ID = 2;
    /**
     * Bound to the looper of the thread that runs onCreate, and used only for the one-second check
     * posted at the end of onCreate.
     */
    private final Handler handler = new Handler();

    /**
     * Set by handleVideoPlayback when focus is lost for good, and read by the delayed check so
     * that it leaves the playing flag alone after a focus loss.
     */
    private boolean handleFocus = false;

    /**
     * True only while a call has paused a video that was playing. An idle state resumes playback
     * only when it is set, so a call arriving during an already paused video does not start it
     * afterwards.
     */
    private boolean isCallIdle = false;

    /**
     * The listeners outlive the service, whose empty job ends it at once, so that a later call
     * still pauses the video. This removes the ones the last start registered, so that they do
     * not pile up with each start.
     */
    private static Runnable sUnregisterListeners;

    @Override
    public void onCreate()
    {
        super.onCreate();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Runs before anything new is registered, so the previous creation's focus listener and
        // call listener are removed first.
        if (sUnregisterListeners != null) {
            sUnregisterListeners.run();
        }
        // Only AUDIOFOCUS_LOSS is handled; transient losses and ducking leave playback as it is.
        AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                handleVideoPlayback();
            }
        };
        // The listener stays attached until the stored runnable abandons focus on the next
        // creation.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Stays null below S, where only the PhoneStateListener is registered.
        CallStateListener callStateListener = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callStateListener = new CallStateListener() {
                @Override
                public void onCallStateChanged(int state) {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                            VideoViewServiceHandler.getPlayer().pause();
                            setCallIdle(AudioManagerService.this, true);
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        // The position is truncated to whole seconds, so a video stopped at 800 ms
                        // gives 0 and is not resumed; at least 1000 ms must have played.
                        long positionSeconds = TimeUnit.MILLISECONDS.toSeconds(VideoViewServiceHandler.getPlayer().getCurrentPosition());

                        if (getCallIdle(AudioManagerService.this) && positionSeconds > 0) {
                            VideoViewServiceHandler.getPlayer().start();
                            setCallIdle(AudioManagerService.this, false);
                        }
                    } else {
                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                                VideoViewServiceHandler.getPlayer().pause();
                                setCallIdle(AudioManagerService.this, true);
                            }
                        }
                    }
                }
            };
        }

        // Built on every API level but registered only below S; its handling matches the
        // TelephonyCallback above.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        setCallIdle(AudioManagerService.this, true);
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    long positionSeconds = TimeUnit.MILLISECONDS.toSeconds(VideoViewServiceHandler.getPlayer().getCurrentPosition());

                    if (getCallIdle(AudioManagerService.this) && positionSeconds > 0) {
                        VideoViewServiceHandler.getPlayer().start();
                        setCallIdle(AudioManagerService.this, false);
                    }
                } else {
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                            VideoViewServiceHandler.getPlayer().pause();
                            setCallIdle(AudioManagerService.this, true);
                        }
                    }
                }
                super.onCallStateChanged(state, phoneNumber);
            }
        };

        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without the permission on S and later, no call listener is registered, while the
                // focus listener still is.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // The main executor delivers call-state changes on the main thread, the thread
                    // that drives the player.
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateListener);
                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        // Copied into an effectively final local so that the lambda below can capture it.
        final CallStateListener registeredCallback = callStateListener;
        // Captures this creation's managers and listeners, so the next onCreate removes exactly
        // these.
        sUnregisterListeners = () -> {
            audioManager.abandonAudioFocus(focusListener);
            if (telephonyManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyManager.unregisterTelephonyCallback(registeredCallback);
                } else {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        };

        // If no permanent focus loss has arrived within 1000 ms, the playing flag is cleared.
        handler.postDelayed(() -> {
            if (!handleFocus) {
                VideoViewServiceHandler.setIsVideoPlaying(false);
            }
        }, 1000);
    }

    /**
     * Static accessors that take the instance; the call listeners pass AudioManagerService.this.
     */
    public static boolean getCallIdle(AudioManagerService service) {
        return service.isCallIdle;
    }

    public static void setCallIdle(AudioManagerService service, boolean callIdle) {
        service.isCallIdle = callIdle;
    }

    /**
     * Queuing work creates the service, and its onCreate does the registration.
     */
    public static void enqueueWork(Context context, Intent intent)
    {
        JobIntentService.enqueueWork(context, AudioManagerService.class, JOB_ID, intent);
    }

    /**
     * The work carries nothing to process, so the intent is ignored.
     */
    @Override
    public void onHandleWork(Intent intent)
    {}

    // Call state callback used from API 31 on
    @RequiresApi(Build.VERSION_CODES.S)
    public abstract static class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        /**
         * Redeclared abstract so that the anonymous subclass in onCreate supplies the
         * single-argument callback.
         */
        @Override
        public abstract void onCallStateChanged(int state);
    }

    /**
     * Marks focus as handled first. When the flag says no video is playing, the player is paused
     * if it is in fact playing. Otherwise only the flag is cleared, and the player is not touched.
     */
    private void handleVideoPlayback()
    {
        handleFocus = true;

        if (!VideoViewServiceHandler.isVideoPlaying())
        {
            if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                VideoViewServiceHandler.getPlayer().pause();
            }
        }
        else {
            VideoViewServiceHandler.setIsVideoPlaying(false);
        }
    }
}
