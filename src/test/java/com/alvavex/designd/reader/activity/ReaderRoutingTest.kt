/*
 * Builds five library folders of different kinds, taps each row in the local issues list, and
 * checks which activity and type each tap starts. A folder with content_type.txt is routed by the
 * text inside it, and a folder with only issue.xml opens as an issue.
 */
package com.alvavex.designd.reader.activity

import com.alvavex.designd.library.view.LibraryView
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.fragment.LocalIssuesFragment
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderRoutingTest {
    @Before
    fun prepare() = AppHost.prepare()

    @After
    fun stop() = AppHost.app.pushServer.stop()

    @Test
    fun aTappedRowOpensTheReaderOfItsType() {
        AppHost.signIn("admin")
        val types = listOf("pdf", "html", "grid", "video", null)
        types.forEachIndexed { i, type ->
            val dir = File(AppHost.app.mibLibraryDirectory, "100${i}_item$i")
            dir.mkdirs()
            // A null type writes "<issue/>" to issue.xml, and every other type writes its own name
            // to content_type.txt.
            File(dir, if (type == null) "issue.xml" else "content_type.txt").writeText(type ?: "<issue/>")
        }
        val activity = AppHost.start()
        val fragment = activity.fragmentManager.findFragmentById(R.id.content) as LocalIssuesFragment
        val rows = fragment.view!!.findViewById<LibraryView>(R.id.library_view)!!
        assertEquals(types.size, rows.childCount)
        AppHost.started()

        // Intents for the main activity are dropped, and the results are sorted because row order
        // need not match creation order. video goes to MediaActivity with no type extra, and the
        // issue goes to MibReaderActivity.
        val opened = (0 until rows.childCount).flatMap { rows.getChildAt(it).performClick(); AppHost.started() }
            .filter { it.component!!.className != activity.javaClass.name }
            .map { it.component!!.shortClassName.substringAfterLast('.') + ":" + (it.getStringExtra(ContentReaderActivity.EXTRA_TYPE) ?: "") }
        assertEquals(listOf("ContentReaderActivity:grid", "ContentReaderActivity:html", "ContentReaderActivity:pdf",
            MediaActivity::class.java.simpleName + ":", "MibReaderActivity:"), opened.sorted())
    }
}
