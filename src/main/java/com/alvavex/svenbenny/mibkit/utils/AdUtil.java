package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.alvavex.svenbenny.mibkit.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a rewarded ad after a delay. showAd replaces any pending timer with a one-shot timer that
 * waits for the stored ad frequency in seconds. The timer thread posts to the handler, which loads
 * a rewarded ad and shows it once it has loaded, unless the activity is finishing by then. destroy
 * cancels the timer and drops any pending posts. All state is static, so every activity shares the
 * same timer, handler and last ad.
 */
public class AdUtil {

    private static Timer timer = new Timer();
    /**
     * Handler() binds to the Looper of the thread that first loads this class, so the class must
     * first be used on a thread that has a Looper, such as the main thread.
     */
    private static Handler handler = new Handler();
    private static RewardedAd rewardedVideoAd;

    private static void loadAndShowRewardedAd(final Activity activity) {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(activity, activity.getResources().getString(R.string.rewarded_adMob_ad_unit_id), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // The loaded ad is stored even when the activity is finishing and the ad is never
                // shown.
                setRewardedVideoAd(ad);
                if (activity.isFinishing()) {
                    return;
                }
                // The reward callback is empty, so earning the reward triggers nothing here.
                getRewardedVideoAd().show(activity, (RewardItem rewardItem) -> {});
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                setRewardedVideoAd(null);
            }
        });
    }

    /**
     * Dropping all callbacks also removes a post the timer has already queued but the handler has
     * not yet run.
     */
    public static void destroy(Activity activity){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public static void showAd(final Activity activity) {
        // Cancelling first leaves at most one ad pending; a cancelled Timer cannot be reused,
        // hence the new one.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> showRewardedAd(activity));
            }
        };
        LoginPreferences loginPreferences = new LoginPreferences(activity.getApplicationContext());
        // The stored count is in seconds: a value of 30 schedules the ad after 30000 ms.
        timer.schedule(timerTask, loginPreferences.getAdFrequencyCount() * 1000); //1000ms = 1 sec
    }

    public static Handler getHandler() {
        return handler;
    }

    public static RewardedAd getRewardedVideoAd() {
        return rewardedVideoAd;
    }

    public static void setRewardedVideoAd(RewardedAd currentRewardedVideoAd) {
        rewardedVideoAd = currentRewardedVideoAd;
    }

    public static void showRewardedAd(final Activity activity) {
        loadAndShowRewardedAd(activity);
    }
}
