/*
 * Reads the path, title, page and type extras from the intent. It makes exactly one matching view
 * visible: a ViewPager of page images, a JavaScript-enabled WebView on the local index.html, or a
 * TextView with the raw grid.json text. The latest created instance is held through a static weak
 * reference, so getInstance can reach it without keeping it alive.
 */
package com.alvavex.designd.reader.activity

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alvavex.designd.reviewer.R
import java.io.File
import java.lang.ref.WeakReference

/**
 * Shows a pushed content folder by type: "pdf" the pages rendered at extraction (full-size pages
 * "0".."3", "thumbnails/<n>" for every page), "html" the folder's index.html, "grid" its grid.json.
 */
class ContentReaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        setContentView(R.layout.activity_content_reader)
        setSupportActionBar(findViewById<Toolbar>(R.id.reader_toolbar))
        title = intent.getStringExtra(EXTRA_TITLE)

        // Without a path extra the folder is File(""). For "pdf" the thumbnails listing is then
        // null, and the pager has zero pages.
        val folder = File(intent.getStringExtra(EXTRA_PATH) ?: "")
        // For any other or missing type no branch runs, and no view is made visible here.
        when (intent.getStringExtra(EXTRA_TYPE)) {
            "pdf" -> {
                val pager = findViewById<ViewPager>(R.id.reader_pager)!!
                pager.adapter = PdfPageAdapter(folder)
                pager.currentItem = intent.getIntExtra(EXTRA_PAGE, 0)
                pager.visibility = View.VISIBLE
            }
            "html" -> {
                val webView = findViewById<WebView>(R.id.reader_web)!!
                webView.settings.javaScriptEnabled = true
                webView.settings.allowFileAccess = true
                webView.loadUrl(Uri.fromFile(File(folder, "index.html")).toString())
                webView.visibility = View.VISIBLE
            }
            "grid" -> {
                val text = findViewById<TextView>(R.id.reader_text)!!
                text.text = File(folder, "grid.json").readText()
                text.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        // Clears the static reference only if it still points to this activity. A newer reader
        // created before this one is destroyed therefore stays reachable.
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    /** One page a view: the full-size rendering where there is one, else the page's thumbnail. */
    private class PdfPageAdapter(private val folder: File) : PagerAdapter() {
        /**
         * The page count is the number of entries in thumbnails, counted once. For example, 12
         * thumbnails give 12 pages even though only pages 0 to 3 have full-size files.
         */
        private val count = File(folder, "thumbnails").list()?.size ?: 0

        /**
         * Position 2 loads "<folder>/2" when that file exists, while position 7 falls back to
         * "<folder>/thumbnails/7".
         */
        private fun pageFile(position: Int): File =
            File(folder, position.toString()).takeIf { it.exists() }
                ?: File(File(folder, "thumbnails"), position.toString())

        override fun getCount() = count

        /**
         * instantiateItem returns the ImageView itself as the page key, so an identity check is
         * enough.
         */
        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context)
            image.setImageBitmap(BitmapFactory.decodeFile(pageFile(position).path))
            container.addView(image)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    companion object {
        const val EXTRA_PATH = "content_path"
        const val EXTRA_TITLE = "content_title"
        const val EXTRA_PAGE = "content_page"
        const val EXTRA_TYPE = "content_type"

        private var instance: WeakReference<ContentReaderActivity>? = null

        /** The open content reader, or null. */
        @JvmStatic
        fun getInstance(): ContentReaderActivity? = instance?.get()
    }
}
