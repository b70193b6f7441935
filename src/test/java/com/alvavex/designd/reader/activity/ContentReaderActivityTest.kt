package com.alvavex.designd.reader.activity

import android.app.Application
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

    private fun open(folder: File, title: String, type: String) = Robolectric.buildActivity(
        ContentReaderActivity::class.java,
        createOpenContentIntent(RuntimeEnvironment.getApplication(), folder.path + "/", title, 0, type)
    ).setup().get()

    @Test
    fun htmlShowsIndexAndGridShowsItsJson() {
        val html = tmp.newFolder("html")
        File(html, "index.html").writeText("<p>hi</p>")
        val reader = open(html, "HTML Document", "html")
        assertEquals("HTML Document", reader.title)
        assertEquals("file://${html.path}/index.html",
            shadowOf(reader.findViewById<WebView>(R.id.reader_web)).lastLoadedUrl)
        assertEquals(reader, ContentReaderActivity.getInstance())

        val grid = tmp.newFolder("grid")
        File(grid, "grid.json").writeText("{\"cells\":[1,2]}")
        val gridReader = open(grid, "Grid Document", "grid")
        assertEquals("{\"cells\":[1,2]}", gridReader.findViewById<TextView>(R.id.reader_text)!!.text.toString())
        gridReader.finish()
    }
}
