/*
 * Opens ContentReaderActivity on prepared folders and checks what each content type shows:
 * rendered PDF pages in a pager, an HTML folder's index page in a web view, and a grid folder's
 * JSON as text. The PDF pages are first produced by the unzipper, so the test covers both
 * rendering and display.
 */
package com.alvavex.designd.reader.activity

import android.app.Application
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.alvavex.svenbenny.mibkit.services.download.PDFContentUnziper
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.util.createOpenContentIntent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentReaderActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Adds "/" to the folder path. The PDF test passes the path without it, so both forms are
     * exercised.
     */
    private fun open(folder: File, title: String, type: String) = Robolectric.buildActivity(
        ContentReaderActivity::class.java,
        createOpenContentIntent(RuntimeEnvironment.getApplication(), folder.path + "/", title, 0, type)
    ).setup().get()

    @Test
    fun pdfShowsTheRenderedPagesFromTheStartPage() {
        // A 5-page PDF rendered as extractPDF does: pages 0..3 full size, thumbnails of all.
        val folder = tmp.newFolder("123_doc")
        val data = File(folder, "data")
        PDDocument().use { pdf ->
            repeat(5) { pdf.addPage(PDPage(PDRectangle(200f, 300f))) }
            // Only the last page is filled black across its whole 200 by 300 point box. The others
            // stay white, so a single pixel tells the two laid-out bitmaps apart.
            PDPageContentStream(pdf, pdf.getPage(4)).use { it.addRect(0f, 0f, 200f, 300f); it.fill() }
            pdf.save(data)
        }
        PDFContentUnziper(data.path, RuntimeEnvironment.getApplication()).unZipPDF(folder.path)

        val reader = Robolectric.buildActivity(ContentReaderActivity::class.java,
            createOpenContentIntent(RuntimeEnvironment.getApplication(), folder.path, "Doc", 4, "pdf")).setup().get()
        val pager = reader.findViewById<ViewPager>(R.id.reader_pager)!!
        // The adapter holds all five pages, and the pager starts on page 4, the start page passed
        // in the intent.
        assertEquals(5, pager.adapter!!.count)
        assertEquals(4, pager.currentItem)
        // Pages 3 and 4 are laid out: page 3 full size (160 dpi), page 4 only its thumbnail (100 points less).
        val pages = (0 until pager.childCount).map { (pager.getChildAt(it) as ImageView).drawable as BitmapDrawable }
        // Worked example: 300 points at 160 dpi is 300 × 160 / 72 ≈ 666 px for page 3, and the
        // thumbnail is 200 px high. Sorting by height therefore puts page 4's black thumbnail
        // first and page 3's white page second.
        val byHeight = pages.map { it.bitmap }.sortedBy { it.height }
        assertEquals(listOf(200, 666), byHeight.map { it.height })
        assertEquals(listOf(Color.BLACK, Color.WHITE), byHeight.map { it.getPixel(20, 20) })
    }

    @Test
    fun htmlShowsIndexAndGridShowsItsJson() {
        val html = tmp.newFolder("html")
        File(html, "index.html").writeText("<p>hi</p>")
        val reader = open(html, "HTML Document", "html")
        assertEquals("HTML Document", reader.title)
        // The trailing slash added by open leaves a single "/" before index.html.
        assertEquals("file://${html.path}/index.html",
            shadowOf(reader.findViewById<WebView>(R.id.reader_web)).lastLoadedUrl)
        // getInstance returns the reader that was just created.
        assertEquals(reader, ContentReaderActivity.getInstance())

        val grid = tmp.newFolder("grid")
        File(grid, "grid.json").writeText("{\"cells\":[1,2]}")
        val gridReader = open(grid, "Grid Document", "grid")
        // The grid reader shows the text of grid.json unchanged.
        assertEquals("{\"cells\":[1,2]}", gridReader.findViewById<TextView>(R.id.reader_text)!!.text.toString())
        gridReader.finish()
    }
}
