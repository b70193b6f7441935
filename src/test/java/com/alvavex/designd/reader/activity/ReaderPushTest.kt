package com.alvavex.designd.reader.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ReaderPushTest {
    @Before
    fun prepare() = AppHost.prepare()

    @After
    fun stop() = AppHost.app.pushServer.stop()

    /** Pushes the file and returns the reader intent the app starts once it is extracted. */
    private fun pushAndOpen(name: String, bytes: ByteArray, type: String?, reader: Class<*>): Intent {
        assertEquals(200, AppHost.push(name, bytes, type))
        val started = ArrayList<Intent>()
        AppHost.idleUntil { started.addAll(AppHost.started()); started.any { it.component?.className == reader.name } }
        return started.single { it.component?.className == reader.name }
    }

    @Test
    fun pushedMibPdfAndHtmlOpenInTheirReaders() {
        AppHost.signIn("admin")
        val main = AppHost.start()
        AppHost.started()

        val mib = pushAndOpen("arnold.mib", main.assets.open("arnold/arnold.mib").readBytes(), null, MibReaderActivity::class.java)
        val issueReader = Robolectric.buildActivity(MibReaderActivity::class.java, mib).setup().get()
        assertEquals(2, issueReader.findViewById<IssueViewPager>(R.id.reader_issue_pager)!!.adapter!!.count)
        // The success notification opens the same issue.
        val notification = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        assertEquals(mib.data, shadowOf(notification.contentIntent).savedIntent.data)

        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { repeat(3) { _ -> it.addPage(PDPage()) }; it.save(out) } }
        val content = pushAndOpen("doc.pdf", pdf.toByteArray(), ReviewerApplication.CONTENT_TYPE_PDF, ContentReaderActivity::class.java)
        val contentReader = Robolectric.buildActivity(ContentReaderActivity::class.java, content).setup().get()
        assertEquals(3, contentReader.findViewById<ViewPager>(R.id.reader_pager)!!.adapter!!.count)

        // A zip keeps its "html" marker through extraction and opens as HTML.
        val zip = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use { it.putNextEntry(ZipEntry("index.html")); it.write("<p>hi</p>".toByteArray()) } }
        val html = pushAndOpen("site.zip", zip.toByteArray(), ReviewerApplication.CONTENT_TYPE_ZIP, ContentReaderActivity::class.java)
        assertEquals("html", html.getStringExtra(ContentReaderActivity.EXTRA_TYPE))
        val htmlReader = Robolectric.buildActivity(ContentReaderActivity::class.java, html).setup().get()
        assertEquals("file://" + html.getStringExtra(ContentReaderActivity.EXTRA_PATH) + "index.html",
            shadowOf(htmlReader.findViewById<WebView>(R.id.reader_web)).lastLoadedUrl)
    }
}
