/*
 * Before each test, seeds the library with two issue directories: 100_alpha, marked "pdf" by
 * content_type.txt, and 200_beta, holding issue.xml. It then signs in as admin and starts
 * MainActivity, so the fragment lists two rows. The tests click and long-press real rows, and call
 * the fragment's extraction callbacks directly to follow an extraction row through progress,
 * success, failure and removal.
 */
package com.alvavex.designd.reviewer.fragment

import android.view.View
import android.widget.TextView
import com.alvavex.designd.library.adapter.LocalIssueAdapter
import com.alvavex.designd.library.view.LibraryView
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.push.util.getLocalInterfaceAddresses
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocalIssuesFragmentTest {
    private val app get() = AppHost.app
    private lateinit var fragment: LocalIssuesFragment
    private val rows get() = fragment.view!!.findViewById<LibraryView>(R.id.library_view)!!
    private fun row(i: Int): View {
        // Measures with an unspecified spec and lays out at a fixed size so the RecyclerView
        // creates view holders; without a layout findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        return rows.findViewHolderForAdapterPosition(i)!!.itemView
    }
    /**
     * Reads the row text from the adapter's data rather than from a view, so it needs no layout.
     */
    private fun text(i: Int) = (rows.adapter as LocalIssueAdapter).data[i].description

    @Before
    fun prepare() {
        AppHost.prepare()
        AppHost.signIn("admin")
        File(app.mibLibraryDirectory, "100_alpha").mkdirs()
        File(app.mibLibraryDirectory, "100_alpha/content_type.txt").writeText("pdf")
        File(app.mibLibraryDirectory, "200_beta").mkdirs()
        File(app.mibLibraryDirectory, "200_beta/issue.xml").writeText("<issue/>")
        fragment = AppHost.start().fragmentManager.findFragmentById(R.id.content) as LocalIssuesFragment
    }

    @After
    fun stop() = AppHost.stop()

    @Test
    fun rowsOpenByTypeAndLongPressSelectsForDelete() {
        val view = fragment.view!!
        assertEquals(View.VISIBLE, rows.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.empty_library_view)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.push_disabled)!!.visibility)
        // The no-address banner is visible exactly when the device has no local interface address.
        assertEquals(getLocalInterfaceAddresses().isEmpty(), view.findViewById<View>(R.id.no_address)!!.visibility == View.VISIBLE)
        // Maps row name to position, since the tests do not rely on the order of the two rows.
        val byName = (0..1).associateBy { row(it).findViewById<TextView>(R.id.issue_name)!!.text.toString() }

        AppHost.started()
        row(byName["alpha"]!!).performClick()
        row(byName["beta"]!!).performClick()
        // The pdf-typed alpha and the issue.xml beta together open one ContentReaderActivity and
        // one MibReaderActivity.
        assertEquals(setOf(ContentReaderActivity::class.java.name, MibReaderActivity::class.java.name),
            AppHost.started().map { it.component!!.className }.toSet())

        row(0).performLongClick()
        val mode = fragment.actionMode!!
        assertEquals(app.getString(R.string.local_storage_edit_mode_count, 1), mode.title)
        mode.menu.performIdentifierAction(R.id.action_select_all, 0)
        assertEquals(app.getString(R.string.local_storage_edit_mode_all), mode.title)
        // Select all and then delete remove both rows and their directories, leaving the library
        // directory empty.
        mode.menu.performIdentifierAction(R.id.action_delete, 0)
        AppHost.idle()
        assertEquals(0, rows.adapter!!.itemCount)
        assertEquals(listOf<String>(), app.mibLibraryDirectory.list()!!.toList())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.empty_library_view)!!.visibility)
    }

    @Test
    fun extractionRowCyclesDotsUntilPushed() {
        val dir = File(app.mibLibraryDirectory, "300_gamma")
        fragment.onIssueExtractionStarted("gamma.mib", dir)
        // The number of dots is the progress mod 5: steps 1–4 give 1–4 dots, step 5 gives none and
        // step 6 gives one.
        val dots = (1..6).map { fragment.onIssueExtractionProgress("gamma.mib", dir, it, 8); text(2) }
        assertEquals(listOf("Extracting 1 of 8.", "Extracting 2 of 8..", "Extracting 3 of 8...", "Extracting 4 of 8....",
            "Extracting 5 of 8", "Extracting 6 of 8."), dots)

        fragment.onIssueExtractionProgress("gamma.mib", dir, 8, 8)
        // 8 mod 5 gives 3 dots; while progress stalls, the tick adds a dot, giving 4 within 500
        // ms.
        assertEquals("Extracting 8 of 8...", text(2))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals("Extracting 8 of 8....", text(2))

        dir.mkdirs(); File(dir, "issue.xml").writeText("<issue/>")
        // A pushed issue with issue.xml ends the tick, shows the row's type "mib" and drops the
        // directory from extractingIssues.
        fragment.onIssuePushed("gamma.mib", dir)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertNull(fragment.extractionTick)
        assertEquals("mib", text(2))
        assertFalse(fragment.extractingIssues.contains(dir.path))
    }

    @Test
    fun aFailedExtractionOrAGoneFragmentStopsTheTick() {
        val dir = File(app.mibLibraryDirectory, "300_gamma")
        fragment.onIssueExtractionStarted("gamma.mib", dir)
        fragment.onIssueExtractionProgress("gamma.mib", dir, 8, 8)
        fragment.onIssueExtractionFailed("gamma.mib", dir)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        // A failed extraction removes its row, leaving the two seeded ones.
        assertEquals(2, rows.adapter!!.itemCount)

        fragment.onIssueExtractionStarted("gamma.mib", dir)
        fragment.onIssueExtractionProgress("gamma.mib", dir, 8, 8)
        // Removes the fragment while its tick is pending; this half has no assert and passes if
        // idling afterwards raises nothing.
        fragment.fragmentManager.beginTransaction().remove(fragment).commitNow()
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
    }
}
