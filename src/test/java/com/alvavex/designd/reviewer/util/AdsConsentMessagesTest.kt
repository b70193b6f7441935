/*
 * Checks the ad counters, the banner, the data-collection consent dialog and the push-message
 * service, using SessionTestBase's Activity and local servers. The ad tests read AppPreferences
 * and InterstitialAd.shown around each action. The interstitial test goes through AppHost to sign
 * in a trial user and push three clips. The consent tests clear the pending question first and
 * then inspect the latest dialog.
 */
package com.alvavex.designd.reviewer.util

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.designd.reviewer.fragment.LocalIssuesFragment
import com.alvavex.designd.reviewer.fcm.MyFirebaseMessagingService
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.bugsnag.android.Bugsnag
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class AdsConsentMessagesTest : SessionTestBase() {

    @Test
    fun rewardedAdGrantsItsItemAndInterstitialCountsItsShow() {
        // Four counted pushes; showing the interstitial is expected to reset them to 0 and set
        // frequencyToShowVideoAd to 1, which the rewarded ad then brings back to 0.
        AppPreferences.pushes = 4
        showInterstitialAd(activity)
        idle()
        assertEquals(0, AppPreferences.pushes)
        assertEquals(1, AppPreferences.frequencyToShowVideoAd)

        showRewardedAd(activity)
        idle()
        assertEquals(1, AppPreferences.rewardedItems)
        assertEquals(0, AppPreferences.frequencyToShowVideoAd)
    }

    @Test
    fun aTrialUserSeesAnInterstitialEveryThirdPush() {
        AppHost.prepare()
        // AppHost.stop sits in finally, so it runs even when an assertion fails.
        try {
            val main = AppHost.start()
            app.openLoginDialog(0, main)
            idle()
            // Signs in through the login dialog's WebView, giving the trial session that the push
            // count below depends on.
            signIn((main.supportFragmentManager.findFragmentByTag("alvaVexLoginReviewerDialog") as DialogFragment)
                .requireView().findViewById(R.id.login_page_webview)!!)
            val fragment = main.fragmentManager.findFragmentById(R.id.content) as LocalIssuesFragment
            val before = InterstitialAd.shown
            // Each element is the number of interstitials shown since before the first push, read
            // once that push is fully handled; with frequency 3 the expected [0, 0, 1] means only
            // the third push shows one.
            val adsAfterEachPush = (1..3).map { i ->
                assertEquals(200, AppHost.push("clip$i.mp4", ByteArray(8), ReviewerApplication.CONTENT_TYPE_VIDEO))
                // Both conditions must hold, so the ad count is read only after the push is
                // counted and the fragment has finished extracting.
                AppHost.idleUntil { ReviewerPreferences.getPushState() == i && fragment.extractingIssues.isEmpty() }
                InterstitialAd.shown - before
            }
            assertEquals(listOf(0, 0, 1), adsAfterEachPush)
            assertEquals(3, AppPreferences.frequency)
            assertEquals(0, AppPreferences.pushes)
        } finally {
            AppHost.stop()
        }
    }

    @Test
    fun aUserSeesTheBannerInTheAdContainer() {
        AppHost.prepare()
        // Signs in with role "user" before start, so MainActivity comes up with a session and
        // places the banner.
        AppHost.signIn("user")
        try {
            val main = AppHost.start()
            val container = main.findViewById<FrameLayout>(R.id.ad_view_container)!!
            assertEquals(View.VISIBLE, container.visibility)
            val banner = container.getChildAt(0) as AdView
            assertEquals(main.getString(R.string.banner_adMob_ad_unit_id), banner.adUnitId)
            assertTrue(banner.minimumHeight > 0)
        } finally {
            app.pushServer.stop()
        }
    }

    // The pending question is kept per process; an earlier test in this JVM left one unanswered.
    private fun forgetPendingConsentQuestion() = Class.forName("com.alvavex.designd.reviewer.util.UserConsentUtilKt")
        .getDeclaredField("userConsentForDataCollectionSubject").apply { isAccessible = true }.set(null, null)

    @Test
    fun consentYesStartsBugsnag() {
        forgetPendingConsentQuestion()
        // Reading activity builds it lazily; its creation is expected to raise the consent dialog,
        // taken next as the latest dialog.
        activity
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Bugsnag.isStarted())
    }

    @Test
    fun aConsentQuestionLostWithItsActivityIsAskedAnew() {
        forgetPendingConsentQuestion()
        val first = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // The first Activity is asked and then destroyed with the question unanswered; asking from
        // a second Activity must build a new dialog, checked by identity.
        first.get().getUserConsentForDataCollection()
        val lost = ShadowDialog.getLatestDialog()
        first.destroy()
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().getUserConsentForDataCollection()
        assertNotSame(lost, ShadowDialog.getLatestDialog())
    }

    @Test
    fun newTokenIsStoredAndANotificationMessageIsShown() {
        // The service is created but not bound; the test calls its callbacks directly.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val picture = MockWebServer()
        picture.enqueue(MockResponse().setBody(Buffer().write(
            File("src/main/res/drawable/app_icon.png").readBytes())))
        // Port 0 picks any free loopback port; the notification's picture URL points here, and the
        // queued reply serves the app icon's bytes.
        picture.start(InetAddress.getByName("127.0.0.1"), 0)
        service.onNewToken("fcm-token")
        assertEquals("fcm-token", AppPreferences.token)

        // A data-only message comes first; single() below fails if it also posted a notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("only", "data") }))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New issue")
            putString("gcm.n.body", "Ready to review")
            putString("picture", picture.url("/cover.png").toString())
        }))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("New issue", shadowOf(shown).contentTitle)
        assertEquals(app.getString(R.string.notification_channel_id), shown.channelId)
        // A picture in the extras shows the image was fetched from the local server and attached.
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE))
        picture.shutdown()
    }
}
