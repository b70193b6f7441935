/*
 * Pushes files to the app's push server and follows them into the readers. A mib issue, a PDF and
 * a zipped HTML site each start their reader, and a pushed issue also shows in the library, where
 * its links are tried. AppHost sets the app up before each test and tears it down after. Each
 * pushed file is extracted in the background, so the tests idle until the reader's intent appears
 * and then build the reader from that intent with Robolectric.
 */
package com.alvavex.designd.reader.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.alvavex.designd.library.view.LibraryView
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ReaderPushTest {
    @Before
    fun prepare() = AppHost.prepare()

    @After
    fun stop() = AppHost.stop()

    /** Pushes the file and returns the reader intent the app starts once it is extracted. */
    private fun pushAndOpen(name: String, bytes: ByteArray, type: String?, reader: Class<*>, whileExtracting: () -> Unit = {}): Intent {
        // The push must be accepted with HTTP 200 before any waiting. whileExtracting then runs
        // while extraction may still be under way.
        assertEquals(200, AppHost.push(name, bytes, type))
        whileExtracting()
        val started = ArrayList<Intent>()
        // Intents are gathered over every poll, and single then fails unless exactly one of them
        // targets the reader.
        AppHost.idleUntil { started.addAll(AppHost.started()); started.any { it.component?.className == reader.name } }
        return started.single { it.component?.className == reader.name }
    }

    @Test
    fun pushedMibPdfAndHtmlOpenInTheirReaders() {
        AppHost.signIn("admin")
        val main = AppHost.start()
        AppHost.started()

        // A null type makes this push open in MibReaderActivity, whose pager holds the issue's two
        // pages.
        val mib = pushAndOpen("arnold.mib", main.assets.open("arnold/arnold.mib").readBytes(), null, MibReaderActivity::class.java)
        val issueReader = Robolectric.buildActivity(MibReaderActivity::class.java, mib).setup().get()
        assertEquals(2, issueReader.findViewById<IssueViewPager>(R.id.reader_issue_pager)!!.adapter!!.count)
        // The success notification opens the same issue.
        val notification = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        // The last notification's content intent carries the same data URI as the reader intent,
        // so tapping it opens this issue.
        assertEquals(mib.data, shadowOf(notification.contentIntent).savedIntent.data)

        // Three pages of default size, so the content reader's pager must hold 3.
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { repeat(3) { _ -> it.addPage(PDPage()) }; it.save(out) } }
        val content = pushAndOpen("doc.pdf", pdf.toByteArray(), ReviewerApplication.CONTENT_TYPE_PDF, ContentReaderActivity::class.java)
        val contentReader = Robolectric.buildActivity(ContentReaderActivity::class.java, content).setup().get()
        assertEquals(3, contentReader.findViewById<ViewPager>(R.id.reader_pager)!!.adapter!!.count)

        // A zip keeps its "html" marker through extraction and opens as HTML, though a transfer
        // without a type starts meanwhile.
        val zip = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write("<p>hi</p>".toByteArray()) } }
        val html = pushAndOpen("site.zip", zip.toByteArray(), ReviewerApplication.CONTENT_TYPE_ZIP, ContentReaderActivity::class.java) {
            // While the zip is still extracting, a form post with only a note field and no file is
            // refused with 400, and the zip still opens with its "html" type.
            assertEquals(400, OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${AppHost.app.pushServer.listeningPort}/")
                .post(FormBody.Builder().add("note", "none").build()).build()).execute().use { it.code })
        }
        // Both the reader intent and at least one notification carry EXTRA_TYPE "html".
        assertEquals("html", html.getStringExtra(ContentReaderActivity.EXTRA_TYPE))
        assertTrue(shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .any { shadowOf(it.contentIntent).savedIntent.getStringExtra(ContentReaderActivity.EXTRA_TYPE) == "html" })
        val htmlReader = Robolectric.buildActivity(ContentReaderActivity::class.java, html).setup().get()
        // EXTRA_PATH must end in a separator, since index.html is joined to it without one.
        assertEquals("file://" + html.getStringExtra(ContentReaderActivity.EXTRA_PATH) + "index.html",
            shadowOf(htmlReader.findViewById<WebView>(R.id.reader_web)).lastLoadedUrl)
    }

    /** Roses and Tulips, each an image (the hidden issue's cover) and a page. */
    private fun twoVerticalMib(): ByteArray {
        // Reads the bytes of the first entry whose name ends in cover.png. generateSequence stops
        // at the null that ends the archive, and first throws if there is no such entry.
        val cover = ZipInputStream(AppHost.app.assets.open("arnold/arnold.mib")).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name.endsWith("cover.png") }.let { zip.readBytes() }
        }
        val files = mapOf("issue.xml" to "<issue><verticals><vertical link=\"roses\" name=\"Roses\"/>" +
            "<vertical link=\"tulips\" name=\"Tulips\"/></verticals></issue>") +
            listOf("roses", "tulips").flatMap { listOf("verticals/$it/vertical.xml" to "<vertical><image src=\"cover.png\"/><html src=\"index.html\"/></vertical>",
                "verticals/$it/index.html" to "<a href=\"jump://tulips\">Tulips</a>") }
        return ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { zip ->
            files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
            // The cover goes under each vertical, at the path its image src names.
            listOf("roses", "tulips").forEach { zip.putNextEntry(ZipEntry("verticals/$it/cover.png")); zip.write(cover) }
        } }.toByteArray()
    }

    @Test
    fun aPushedIssueTappedInTheListShowsItsImagesFollowsItsLinksAndCloses() {
        AppHost.signIn("admin")
        val main = AppHost.start()
        pushAndOpen("flowers.mib", twoVerticalMib(), null, MibReaderActivity::class.java)
        // Tapping the first library row must start exactly one intent, the reader for the pushed
        // issue.
        main.findViewById<LibraryView>(R.id.library_view)!!.getChildAt(0).performClick()
        val controller = Robolectric.buildActivity(MibReaderActivity::class.java, AppHost.started().single()).setup()
        val pager = controller.get().findViewById<IssueViewPager>(R.id.reader_issue_pager)!!
        // Both pages are laid out, so each tower's block group is reachable; child 0 is the image
        // and child 1 the web page.
        val towers = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<ViewGroup>(R.id.TowerView)!!.getChildAt(0) as ViewGroup }
        AppHost.idleUntil { towers.all { (it.getChildAt(0) as ImageView).drawable != null } }
        assertEquals(listOf(64, 64), towers.map { (it.getChildAt(0) as ImageView).drawable.intrinsicWidth })

        // links in the first vertical's page
        val page = towers[0].getChildAt(1) as WebView
        val client = shadowOf(page).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(page, "jump://tulips"))
        assertEquals(1, pager.currentItem)
        assertTrue(client.shouldOverrideUrlLoading(page, "internal://library/issues"))
        assertEquals(MainActivity::class.java.name, AppHost.started().single().component!!.className)
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:123"))
        assertEquals(listOf(Intent.ACTION_VIEW to "tel:123"), AppHost.started().map { it.action to it.dataString })
        assertFalse(client.shouldOverrideUrlLoading(page, "http://example.com/"))

        // Back closes the reader without a crash
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        assertNull(MibReaderActivity.getInstance())
    }
}
