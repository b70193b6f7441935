package com.alvavex.designd.reviewer

import com.alvavex.designd.library.view.LibraryView
import com.alvavex.designd.reviewer.fragment.LocalIssuesFragment
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushFlowTest {
    private val app get() = AppHost.app

    @Before
    fun prepare() = AppHost.prepare()

    @After
    fun stop() = app.pushServer.stop()

    @Test
    fun pushedVideoEndsAsExtractedRowAndOpens() {
        AppHost.signIn("admin")
        val activity = AppHost.start()
        val fragment = activity.fragmentManager.findFragmentById(R.id.content) as LocalIssuesFragment
        val rows = fragment.view!!.findViewById<LibraryView>(R.id.library_view)!!

        assertEquals(200, AppHost.push("clip.mp4", ByteArray(64) { it.toByte() }, ReviewerApplication.CONTENT_TYPE_VIDEO))
        AppHost.idleUntil { fragment.extractingIssues.isEmpty() && rows.adapter!!.itemCount == 1 }

        val dir = File(fragment.extractingIssues.firstOrNull() ?: app.mibLibraryDirectory.listFiles()!!.single { it.isDirectory }.path)
        assertEquals(listOf("content_type.txt", "data"), dir.list()!!.sorted())
        assertEquals(64L, File(dir, "data").length())
        assertEquals(listOf(dir.name), app.mibLibraryDirectory.list()!!.toList())
        assertEquals(1, rows.adapter!!.itemCount)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MediaActivity::class.java.name, started.component!!.className)
    }
}
