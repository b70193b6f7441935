/*
 * Sends AppEvents through AppEventAsyncTask to the local tracking server and checks what the
 * replies leave in the preference stores. post runs the task and blocks on its result, then idles
 * the looper, so main-thread follow-ups are applied before the assertions. The tests cover a push
 * counted for an issued session, an unauthorized token that signs out, the stored ad frequency,
 * and malformed replies with or without an Activity.
 */
package com.alvavex.designd.reviewer.util

import android.app.Activity
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppEventAsyncTaskTest : SessionTestBase() {

    private fun post(event: AppEvent, from: Activity? = activity) {
        // get blocks the test thread until the background work ends; idle then runs what the task
        // posted to the main looper.
        AppEventAsyncTask(from, app).execute(event).get()
        idle()
    }

    @Test
    fun pushEventIsCountedForTheIssuedSession() {
        signIn(openLogin(0))
        val login = LoginPreferences(activity)
        post(AppEvent(1, login.sessionToken, "push", true))
        assertEquals("user", login.userRole)
        assertFalse(ReviewerPreferences.getPushStateLogOut())
        // The counted push stays used: signing in again starts today's count at 5 - 4 left.
        signIn(openLogin(0))
        // After a fresh sign-in the day's count starts at one push already used.
        assertEquals(1, ReviewerPreferences.getPushState())
    }

    @Test
    fun a401SignsOutAndTheLoginAlertShowsWhenMainActivityResumes() {
        AppHost.prepare()
        val login = LoginPreferences(app)
        // A token the server never issued, so the push event below is refused and triggers the
        // sign-out.
        login.saveSession("not-issued", "session_token", "admin", 0, 0, 0, 0)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            post(AppEvent(1, login.sessionToken, "push", false), main.get())
            assertNull(login.sessionToken)
            assertNull(login.sessionTokenKey)
            assertNull(login.userRole)
            assertTrue(ReviewerPreferences.getPushStateLogOut())
            // Pausing and resuming makes MainActivity act on the sign-out: the login alert opens
            // and the show-login-alert flag is cleared.
            main.pause().resume()
            idle()
            val alert = main.get().supportFragmentManager.findFragmentByTag("alvaVexAlertDialog") as DialogFragment
            assertEquals(app.getString(R.string.alert_dialog_login_message),
                alert.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertFalse(ReviewerPreferences.getShowLoginAlert())
        } finally {
            app.pushServer.stop()
        }
    }

    @Test
    fun adFrequencyIsStored() {
        post(AppEvent(0, null, "frequency", false))
        // 3 is the frequency the base class passes to startBoth.
        assertEquals(3, AppPreferences.frequency)
    }

    @Test
    fun repliesWithoutTheirElementsOrActivityDoNotCrash() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("<response><status>error</status></response>"))
            server.enqueue(MockResponse().setBody("not xml"))
            server.enqueue(MockResponse().setBody("<response><statuscode>401</statuscode></response>"))
            // The task takes its tracking URL from this property, so the three replies below come
            // from this server.
            System.setProperty("reviewer.tracking.url", server.url("/v1/").toString())
            post(AppEvent(0, null, "frequency", false))
            post(AppEvent(1, "t", "push", false))
            assertEquals(0, AppPreferences.frequency)
            post(AppEvent(1, "t", "push", false), null)
            assertTrue(ReviewerPreferences.getPushStateLogOut())
        }
    }
}
