package com.alvavex.designd.reviewer.activity

import android.os.Looper
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.designd.reviewer.fragment.LocalIssuesFragment
import com.alvavex.designd.reviewer.push.server.bindLoopback
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as ReviewerApplication

    @Before
    fun loopbackOnly() {
        listOf("http", "https").forEach {
            System.setProperty("$it.proxyHost", "127.0.0.1"); System.setProperty("$it.proxyPort", "9")
        }
        app.pushServer.bindLoopback()
    }

    @After
    fun stopServer() = app.pushServer.stop()

    @Test
    fun startShowsToolbarDrawerAndIssuesListWithPushServerRunning() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.supportActionBar != null)
        val menu = activity.findViewById<NavigationView>(R.id.navigation)!!.menu
        assertEquals(listOf(R.id.issues, R.id.settings, R.id.about, R.id.help), (0 until menu.size()).map { menu.getItem(it).itemId })
        assertTrue(menu.findItem(R.id.issues).isChecked)
        assertTrue(activity.fragmentManager.findFragmentById(R.id.content) is LocalIssuesFragment)
        assertTrue(app.pushServer.wasStarted())
        assertEquals(activity.resources.getInteger(R.integer.reviewer_listening_port), app.pushServer.listeningPort)
    }
}
