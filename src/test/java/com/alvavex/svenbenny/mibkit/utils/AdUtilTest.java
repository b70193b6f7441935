/*
 * Checks that AdUtil.showAd loads a rewarded ad only after a delay. With a saved session, the ad
 * must still be null at 300 ms and must appear within about four more seconds of 100 ms polls that
 * idle the main looper.
 */
package com.alvavex.svenbenny.mibkit.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdUtilTest {
    @Test
    public void rewardedAdLoadsAfterTheAdFrequencyDelay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new LoginPreferences(activity).saveSession("t", "session_token", "user", 5, 5, 0, 1);
        // Clearing the ad first means one left over from another test cannot make the check pass.
        AdUtil.setRewardedVideoAd(null);
        AdUtil.showAd(activity);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("not before the delay of 1 s", AdUtil.getRewardedVideoAd());
        for (int i = 0; i < 40 && AdUtil.getRewardedVideoAd() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(AdUtil.getRewardedVideoAd());
        AdUtil.destroy(activity);
    }
}
