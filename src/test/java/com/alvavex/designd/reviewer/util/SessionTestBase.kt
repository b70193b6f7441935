/*
 * Shared fixture for the reviewer tests: each test gets fresh local servers, one lazily built
 * AppCompatActivity, and helpers that drive the login dialog. Tests call openLogin to show the
 * dialog and get its WebView, then signIn to finish the login as a browser would. Between steps,
 * idle runs what the app posted to the main looper.
 */
package com.alvavex.designd.reviewer.util

import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.TrackingStandIn
import java.net.HttpURLConnection
import java.net.URL

/** The app with an Activity, the sign-in and tracking stand-ins on loopback (ad frequency 3). */
abstract class SessionTestBase {
    /**
     * Assigned in startServers before each test; stopServers stops it and its sign-in server.
     */
    lateinit var servers: TrackingStandIn
    /**
     * Built on first use only; reading app builds it too, since app is taken from it.
     */
    val activity: AppCompatActivity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    val app get() = activity.application as ReviewerApplication

    @Before
    fun startServers() {
        servers = TrackingStandIn.startBoth(3)
    }

    @After
    fun stopServers() {
        servers.stop()
        servers.signIn.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A nullable cast, so a missing tag gives null instead of throwing.
     */
    fun fragment(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    fun openLogin(enableSkip: Int): WebView {
        app.openLoginDialog(enableSkip, activity)
        idle()
        return fragment("alvaVexLoginReviewerDialog")!!.requireView().findViewById<WebView>(R.id.login_page_webview)!!
    }

    /** Signs in on the login page as its user would; returns the address the service sent the WebView to. */
    fun signIn(webView: WebView): String {
        val loginUrl = shadowOf(webView).lastLoadedUrl
        // Resolving the absolute path against the login URL keeps its host and port but replaces
        // its path and query.
        val post = URL(URL(loginUrl), "/v1/sessions").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, the address the service sends the
        // WebView to, can be read.
        post.instanceFollowRedirects = false
        post.doOutput = true
        // Enabling output makes this a POST; getHeaderField below sends the body and reads the
        // reply.
        post.outputStream.use { it.write("email=reviewer%40example.com&password=secret".toByteArray()) }
        val signedIn = post.getHeaderField("Location")
        // The WebView loads nothing here; the app sees the redirect only through these two client
        // callbacks, called in page-load order.
        shadowOf(webView).webViewClient.onPageStarted(webView, signedIn, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, signedIn)
        idle()
        return signedIn
    }
}
