/*
 * Parses the folder from the intent with IssueParser. If that fails, it toasts and finishes before
 * registering with EventBus. Otherwise it stores the issue, sets VerticalAdapter on the pager, and
 * registers so JumpEvents reach onEvent. Each page is built when the pager asks for it: readBlocks
 * turns vertical.xml into blocks, whose views stack in a LinearLayout inside a TowerScrollView
 * inside a VerticalView. A static weak reference to the instance is set on create and cleared on
 * destroy.
 */
package com.alvavex.designd.reader.activity

import android.net.Uri
import android.os.Bundle
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import com.alvavex.designd.reviewer.R
import com.alvavex.svenbenny.mibkit.events.JumpEvent
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock
import com.alvavex.svenbenny.mibkit.model.ImageBlock
import com.alvavex.svenbenny.mibkit.model.MIBIssue
import com.alvavex.svenbenny.mibkit.parsers.IssueParser
import com.alvavex.svenbenny.mibkit.views.IssueViewPager
import com.alvavex.svenbenny.mibkit.views.TowerScrollView
import com.alvavex.svenbenny.mibkit.views.VerticalView
import com.nostra13.universalimageloader.core.ImageLoader
import de.greenrobot.event.EventBus
import org.xml.sax.SAXException
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.lang.ref.WeakReference

/**
 * The issue reader: parses the extracted MIB issue folder it is given and shows its verticals in
 * order, one page each. A vertical's tower holds its blocks as vertical.xml lists them:
 * `<image src="..."/>` an image block, `<html src="..."/>` an HTML text block (paths in the
 * vertical's folder). A jump link in a page ("jump://<vertical link>") shows that vertical.
 */
class MibReaderActivity : AppCompatActivity() {
    /**
     * Assigned only after a successful parse. Registration with EventBus comes after the
     * assignment, so onEvent never sees it uninitialised.
     */
    private lateinit var issue: MIBIssue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        setContentView(R.layout.activity_mib_reader)

        // Only SAXException is caught, so a null result and a parse error both lead to the same
        // toast and finish.
        val issue = try {
            IssueParser.parse(intent.getStringExtra(EXTRA_PATH) ?: "", resources)
        } catch (e: SAXException) {
            null
        }
        if (issue == null) {
            // No issue.xml in the folder, or not one that parses.
            Toast.makeText(this, R.string.reader_issue_unreadable, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        this.issue = issue
        findViewById<IssueViewPager>(R.id.reader_issue_pager)!!.adapter = VerticalAdapter(issue)
        EventBus.getDefault().register(this)
    }

    /** LinkUtil gives "/tulips" for "jump://tulips": the vertical whose link is the first segment. */
    fun onEvent(event: JumpEvent) {
        // For "/tulips" the first segment is "tulips". An empty path gives null, which matches
        // only a vertical whose link is null.
        val link = Uri.parse(event.mPath).pathSegments.firstOrNull()
        val index = issue.verticalList.indexOfFirst { it.link == link }
        // A link that matches no vertical leaves the current page unchanged.
        if (index >= 0) findViewById<IssueViewPager>(R.id.reader_issue_pager)!!.currentItem = index
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** The blocks vertical.xml of the vertical folder lists, in their order. */
    private fun readBlocks(folder: File): List<AbstractBlockItem> {
        val blocks = ArrayList<AbstractBlockItem>()
        val parser = Xml.newPullParser()
        File(folder, "vertical.xml").inputStream().use { input ->
            parser.setInput(input, "UTF-8")
            // Only image and html start tags produce blocks; every other element, including the
            // root, is skipped. Nesting is not tracked, so blocks follow document order.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val block = when (parser.name) {
                    "image" -> ImageBlock()
                    "html" -> HtmlTextBlock()
                    else -> continue
                }
                // src resolves against the vertical's folder. For example, src="a.jpg" becomes the
                // file URI of "<folder>/a.jpg".
                block.uri = Uri.fromFile(File(folder, parser.getAttributeValue(null, "src")))
                blocks.add(block)
            }
        }
        return blocks
    }

    private inner class VerticalAdapter(private val issue: MIBIssue) : PagerAdapter() {
        override fun getCount() = issue.verticalList.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun getPageTitle(position: Int): CharSequence? = issue.verticalList[position].name

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The folder is <basePath>/<IssueParser.VERTICALS>/<link>, using the same link that
            // onEvent matches jump targets against.
            val folder = File(File(issue.basePath, IssueParser.VERTICALS), issue.verticalList[position].link)
            val content = LinearLayout(container.context)
            content.orientation = LinearLayout.VERTICAL
            for (block in readBlocks(folder)) {
                val view = block.getView(container.context)
                if (block is ImageBlock) {
                    // Image blocks get their bitmaps from Universal Image Loader. adjustViewBounds
                    // lets each image keep its aspect ratio at match-parent width.
                    ImageLoader.getInstance().displayImage(block.uri.toString(), view as ImageBlock.AlvavexImageView)
                    view.adjustViewBounds = true
                }
                content.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            val tower = TowerScrollView(container.context)
            tower.id = R.id.TowerView
            tower.addView(content)
            val vertical = VerticalView(container.context)
            vertical.addView(tower)
            container.addView(vertical)
            // The VerticalView is both the view added to the container and the key that
            // isViewFromObject compares by identity.
            return vertical
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    companion object {
        const val EXTRA_PATH = "issue_path"

        private var instance: WeakReference<MibReaderActivity>? = null

        /** The open issue reader, or null. */
        @JvmStatic
        fun getInstance(): MibReaderActivity? = instance?.get()
    }
}
