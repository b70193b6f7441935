/*
 * Opens MibReaderActivity on issue folders and checks its pages, its block views and its teardown.
 * The sample issue is first copied from assets and extracted, as the About screen does; an empty
 * folder covers the unreadable-issue path. Both tests end by destroying the activity and expecting
 * getInstance to be null again.
 */
package com.alvavex.designd.reader.activity

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.util.copyFile
import com.alvavex.designd.util.createOpenIssueIntent
import com.alvavex.designd.util.extractMib
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.VerticalView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MibReaderActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Returns the controller and not the activity, so tests can drive pause, stop and destroy.
     */
    private fun open(path: String) = Robolectric.buildActivity(MibReaderActivity::class.java,
        createOpenIssueIntent(RuntimeEnvironment.getApplication(), path)).setup()

    @Test
    fun showsTheArnoldIssuesVerticalsInOrder() {
        // The About screen's way: copy the asset, extract it, open the folder.
        val context = RuntimeEnvironment.getApplication()
        val dir = tmp.newFolder("arnold")
        copyFile(context.assets, "arnold/arnold.mib", dir)
        val issue = File(dir, "issue")
        // toBlocking waits for the extraction Observable to finish, and lastOrDefault(null) lets
        // it finish without emitting.
        extractMib(context, File(dir, "arnold.mib"), issue).toBlocking().lastOrDefault(null)

        val controller = open(issue.path)
        val reader = controller.get()
        val pager = reader.findViewById<IssueViewPager>(R.id.reader_issue_pager)!!
        assertEquals(listOf("Arnold", "Credits"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        // Each page is a VerticalView whose tower holds a block group, with the image first and
        // the HTML page second.
        val vertical = pager.getChildAt(0) as VerticalView
        val blocks = vertical.findViewById<ViewGroup>(R.id.TowerView)!!.getChildAt(0) as ViewGroup
        val image = blocks.getChildAt(0) as ImageView
        AppHost.idleUntil { image.drawable != null }   // the image loader decodes it off the main thread
        assertEquals(64, image.drawable.intrinsicWidth)
        assertEquals("file://${issue.path}/verticals/arnold/index.html",
            shadowOf(blocks.getChildAt(1) as WebView).lastLoadedUrl)
        assertEquals(reader, MibReaderActivity.getInstance())

        // Back closes the reader: its image blocks leave the window without a crash
        reader.onBackPressed()
        assertTrue(reader.isFinishing)
        controller.pause().stop().destroy()
        // After destroy, the image's drawable is cleared and the activity's static instance is
        // null again.
        assertNull(image.drawable)
        assertNull(MibReaderActivity.getInstance())
    }

    @Test
    fun aFolderWithoutIssueXmlClosesTheReader() {
        val controller = open(tmp.newFolder("empty").path)
        // Without issue.xml the reader finishes during setup and shows the unreadable-issue toast.
        assertTrue(controller.get().isFinishing)
        assertEquals(controller.get().getString(R.string.reader_issue_unreadable), ShadowToast.getTextOfLatestToast())
        controller.destroy()
        assertNull(MibReaderActivity.getInstance())
    }
}
