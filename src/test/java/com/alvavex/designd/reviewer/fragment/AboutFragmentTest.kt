/*
 * Opens the About screen from the drawer and checks that it lists 17 licence rows. It then taps
 * the version text ten times, which counts down by toast and opens the bundled arnold issue in
 * MibReaderActivity. Afterwards the issue is extracted under filesDir/arnold/issue, and no copy of
 * arnold.mib is left there.
 */
package com.alvavex.designd.reviewer.fragment

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    private val app get() = AppHost.app

    @Before
    fun prepare() = AppHost.prepare()

    @After
    fun stop() = AppHost.stop()

    @Test
    fun licencesListedAndTenthTapOpensArnoldIssue() {
        val activity = AppHost.start()
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navigation)!!.menu.findItem(R.id.about))
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val view = (activity.fragmentManager.findFragmentById(R.id.content) as AboutFragment).view!!
        assertEquals(17, view.findViewById<RecyclerView>(R.id.recycler_view)!!.adapter!!.itemCount)

        val version = view.findViewById<TextView>(R.id.version)!!
        // The first five taps show no toast (null); taps six to nine show 10 minus the tap count,
        // e.g. tap 6 gives "4 more taps".
        val toasts = (1..9).map { version.performClick(); ShadowToast.getTextOfLatestToast() }
        assertEquals(listOf(null, null, null, null, null, "4 more taps", "3 more taps", "2 more taps", "1 more taps"), toasts)
        AppHost.started()
        version.performClick()
        assertEquals(app.getString(R.string.arnold_title), ShadowToast.getTextOfLatestToast())

        var opened = emptyList<String>()
        // started() drains the intents it returns, so the loop keeps the last non-empty result in
        // opened for the assert below.
        AppHost.idleUntil { opened = AppHost.started().map { it.component!!.className }; opened.isNotEmpty() }
        assertEquals(listOf(MibReaderActivity::class.java.name), opened)
        assertEquals(true, File(app.filesDir, "arnold/issue/issue.xml").exists())
        // Only the extracted issue stays in filesDir; the .mib is not kept there.
        assertFalse(File(app.filesDir, "arnold/arnold.mib").exists())
    }
}
