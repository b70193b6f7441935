/*
 * Exercises the login dialog's WebView flow against the sign-in server held as servers.signIn.
 * Tests open the dialog with openLogin and read the URL the WebView loaded from its shadow. They
 * finish sign-in with signIn, which posts the form directly and feeds the redirect back to the
 * WebViewClient. They then check LoginPreferences, ReviewerPreferences, which dialog fragments
 * remain, and the retry dialog that a load error brings up.
 */
package com.alvavex.designd.reviewer.util

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AlvaVexLoginReviewerDialogTest : SessionTestBase() {

    @Test
    fun signingInStoresTheSessionClosesTheDialogAndShowsTheTrialAlert() {
        val webView = openLogin(0)
        val loginUrl = shadowOf(webView).lastLoadedUrl
        // The URL must start at the sign-in server's base address and carry the hardware
        // parameters.
        assertTrue(loginUrl, loginUrl.startsWith(servers.signIn.baseUrl() + "sessions/new?") &&
            loginUrl.contains("hardware_type=android") && loginUrl.contains("hardware_id="))
        // A real HTTP GET to the loopback server outside the WebView; the page it returns must
        // contain a form.
        assertTrue(URL(loginUrl).readText().contains("<form"))
        // With 0 the skip row is hidden; the skip test opens the dialog with 1 and finds it
        // visible.
        assertEquals(View.GONE, fragment("alvaVexLoginReviewerDialog")!!.requireView().findViewById<View>(R.id.skip_layout)!!.visibility)

        signIn(webView)

        val login = LoginPreferences(activity)
        assertNotNull(login.sessionToken)
        assertEquals("user", login.userRole)
        assertEquals(5, login.mibCount)
        assertTrue(login.trialExpiryDate > System.currentTimeMillis())
        assertFalse(login.exitLogin)
        assertNull(fragment("alvaVexLoginReviewerDialog"))
        // Sign-in is expected to reset the push count to 0 and clear the logged-out flag before
        // the trial alert opens.
        assertEquals(0, ReviewerPreferences.getPushState())
        assertFalse(ReviewerPreferences.getPushStateLogOut())
        assertNotNull(fragment("alvaVexAlertDialog"))
    }

    @Test
    fun aTrialUserSigningInOnTheIssuesScreenGetsTheBannerItsPauseExpects() {
        AppHost.prepare()
        // MainActivity rather than the base's plain Activity, since the ad container exists only
        // there; its lifecycle is ended by hand at the end.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.openLoginDialog(0, main.get())
        idle()
        val dialog = main.get().supportFragmentManager.findFragmentByTag("alvaVexLoginReviewerDialog") as DialogFragment
        signIn(dialog.requireView().findViewById(R.id.login_page_webview)!!)
        // One child in the container means the banner was added at sign-in, before the pause below
        // runs.
        assertEquals(1, main.get().findViewById<FrameLayout>(R.id.ad_view_container)!!.childCount)
        main.pause().stop().destroy()
    }

    @Test
    fun skipRecordsTheSkipAndResetsTheCount() {
        // A nonzero count is stored first, so the reset to 0 after skipping can be seen.
        ReviewerPreferences.savePushState(3)
        openLogin(1)
        val view = fragment("alvaVexLoginReviewerDialog")!!.requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.skip_layout)!!.visibility)
        view.findViewById<View>(R.id.skip)!!.performClick()
        idle()
        assertNull(fragment("alvaVexLoginReviewerDialog"))
        assertTrue(ReviewerPreferences.getLoginSkipState())
        assertEquals(0, ReviewerPreferences.getPushState())
    }

    @Test
    fun aLoadErrorOffersARetryThatReloadsTheLoginPage() {
        val webView = openLogin(0)
        val loginUrl = shadowOf(webView).lastLoadedUrl
        // Reports a failed load to the client; it is expected to blank the page and show a retry
        // dialog with the no-internet message.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "offline", loginUrl)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        val retry = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.no_internet_dialog_error_message), shadowOf(retry).message)
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Retry reloads the original login URL, not about:blank, and closes the dialog.
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        assertFalse(retry.isShowing)
    }
}
