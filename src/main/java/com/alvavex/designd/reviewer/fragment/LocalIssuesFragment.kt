/*
 * Shows the issues stored on the device as a grid, opens them by their content type, and keeps the
 * grid in step with issues pushed to the device over the network. In onCreate the adapter is
 * filled with one model per subdirectory of the app's library directory, and the fragment adds
 * itself to the application's push listeners. It removes itself in onDestroy. The push callbacks
 * arrive in order: transfer start and end, extraction start, progress, and then either push or
 * failure. Each callback adds, rewrites or removes the row whose path matches the issue directory.
 * One shared handler and runnable animate the progress text of a finished extraction until the
 * push completes or fails.
 */
package com.alvavex.designd.reviewer.fragment

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.designd.library.adapter.LocalIssueAdapter
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.designd.library.view.LibraryView
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.designd.reviewer.push.adapter.DeviceAddressAdapter
import com.alvavex.designd.reviewer.push.util.getLocalInterfaceAddresses
import com.alvavex.designd.reviewer.util.AppEvent
import com.alvavex.designd.reviewer.util.AppEventAsyncTask
import com.alvavex.designd.reviewer.util.showInterstitialAd
import com.alvavex.designd.util.createOpenContentIntent
import com.alvavex.designd.util.createOpenIssueIntent
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.util.Collections
import java.util.Date
import org.apache.commons.io.FileUtils

class LocalIssuesFragment : Fragment(), MainActivity.OnIssuePushListener {

    /**
     * The handler and the runnable together form the single repeating progress tick; both stay
     * null while no tick runs, and onIssueExtractionProgress only starts a tick when both are
     * null.
     */
    var extractionTickHandler: Handler? = null
    var extractionTick: Runnable? = null
    private var mLoginPreferences: LoginPreferences? = null

    companion object {
        private const val TAG = "LocalStorageFragment"

        /**
         * Needs the fragment's view to exist, as the view is dereferenced with !!; the frame is
         * shown while at least one issue transfer is open.
         */
        private fun showReceivingIssueFrame(localIssuesFragment: LocalIssuesFragment) {
            val receivingFrame =
                localIssuesFragment.view!!.findViewById<LinearLayout>(R.id.receiving_issue_frame)
            receivingFrame?.visibility = View.VISIBLE
        }

        private fun hideReceivingIssueFrame(localIssuesFragment: LocalIssuesFragment) {
            val receivingFrame =
                localIssuesFragment.view!!.findViewById<LinearLayout>(R.id.receiving_issue_frame)
            receivingFrame?.visibility = View.GONE
        }
    }


    private val spanCount: Int by lazy {
        resources.getInteger(R.integer.library_spans)
    }

    /**
     * Wrapped as a synchronized set so that add, remove and isEmpty from the transfer callbacks do
     * not interleave; the UI work itself is posted with runOnUiThread.
     */
    val issueTransfers: MutableSet<NanoHTTPD.IHTTPSession> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Holds the directory paths of issues from extraction start or progress until they are pushed
     * or fail; as a set, the repeated adds from every progress call keep a single entry.
     */
    val extractingIssues = mutableSetOf<String>()
    var actionMode: ActionMode? = null

    /**
     * The layout type is stored as a string preference; with no attached activity or no stored
     * value the result is 1, otherwise the stored text is parsed as an int.
     */
    private fun getIssueLayoutType(): Int {

        val activity = activity ?: return 1

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)

        return sharedPref.getString("issue_layout_type", "1")?.toInt() ?: 1


    }

    private val adapter: LocalIssueAdapter by lazy {
        // Built lazily on first use, which is the loop in onCreate. The first callback opens a
        // tapped issue, the second reacts to selection changes with the number of selected items,
        // and the third does nothing.
        LocalIssueAdapter(
            null, { view, issue ->


                 if(issue.type == "pdf") {
                    // The pdf case passes the issue path as it is, while the html and grid cases
                    // append "/" to it; every branch except video passes the path into an intent
                    // builder.
                    val intent = createOpenContentIntent(activity, issue.path!!, "PDF Document", 0, "pdf")
                    startActivity(intent)
                }
                else if(issue.type == "html") {
                    val intent = createOpenContentIntent(activity, issue.path + "/", "HTML Document", 0, "html")
                    startActivity(intent)
                }
                else if(issue.type == "grid") {
                    val intent = createOpenContentIntent(activity, issue.path + "/", "Grid Document", 0, "grid")
                    startActivity(intent)
                }
                else if(issue.type == "video") {
                    (activity.application as ReviewerApplication).openMainActivity()
                    issue?.let {
                        // A video issue opens MediaActivity on the issue's "data" subpath, after
                        // the application has been asked to open the main activity.
                        val intent = Intent(activity, MediaActivity::class.java)
                        intent.putExtras(MediaActivity.createBundle(it.path + "/data"))
                        activity.startActivity(intent)
                    }

                }
                else {
                    // Any other type, including a null type, opens the issue through
                    // createOpenIssueIntent.
                    val intent = createOpenIssueIntent(activity, issue.path!!)
                    startActivity(intent)
                }

            }, { view, position, count ->
                if (actionMode == null) {
                    // Only one action mode exists at a time; further selection changes reuse it
                    // and only update its title.
                    actionMode = activity.startActionMode(object: ActionMode.Callback {

                        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                            mode?.menuInflater?.inflate(R.menu.local_storage_edit, menu)
                            return true
                        }

                        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                            // Returning false tells the framework that the menu was not changed
                            // after its creation.
                            return false
                        }

                        /**
                         * User action on Action Bar element
                         */
                        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                            when (item?.itemId) {
                                R.id.action_delete -> {
                                    // Each selected item goes through deleteIssue, which deletes
                                    // its directory and removes its row.
                                    adapter.getSelectedItems().forEach {
                                        deleteIssue(it)
                                    }
                                    return true
                                }
                                R.id.action_select_all -> {
                                    adapter.selectAll()
                                    return true
                                }
                                R.id.action_deselect_all -> {
                                    adapter.deselectAll()
                                    return true
                                }
                                else -> {
                                    // Nothing to do.
                                }
                            }

                            return true
                        }

                        override fun onDestroyActionMode(mode: ActionMode?) {
                            actionMode = null
                            adapter.deselectAll()

                            val libraryView = view!!.findViewById<LibraryView>(R.id.library_view)
                            // Scroll slightly to trigger a redraw of the items.
                            libraryView?.smoothScrollBy(0, -10)
                        }

                    })
                }

                // A count of zero closes the action mode. When every item is selected the title
                // reads "all"; for example, 3 of 10 selected shows the count string with 3.
                actionMode?.let {

                    if (count == 0) {
                        it.finish()
                        actionMode = null
                        adapter.deselectAll()
                    } else {
                        val itemCount = adapter.itemCount
                        it.title = if (itemCount == count) {
                            getString(R.string.local_storage_edit_mode_all)
                        } else {
                            getString(R.string.local_storage_edit_mode_count, count)
                        }
                    }
                }
            },
            { view, position, count ->
            })
    }

    /**
     * FileUtils.deleteQuietly does not throw on failure. The index is read before the removal
     * because notifyItemRemoved needs the item's old position.
     */
    fun deleteIssue(item: LocalIssueModel) {
        FileUtils.deleteQuietly(File(item.path))
        val index = adapter.data.indexOf(item)
        adapter.data.remove(item)
        adapter.notifyItemRemoved(index)
    }

    /**
     * Reads the whole content_type.txt as bytes in the default charset. The callers compare the
     * result exactly, so text other than the known type names, extra whitespace included, leads to
     * the generic issue intent. Without the file the type is "mib".
     */
    fun getContentType(path: String): String {
        val contentTypeFile = File(path, "content_type.txt")
        if (contentTypeFile.exists()){
            val size = contentTypeFile.length().toInt()
            val bytes = ByteArray(size)
            val fileInputStream = FileInputStream(contentTypeFile)
            fileInputStream.use { fis ->
                fis.read(bytes)
            }
            return String(bytes)
        }

        return "mib"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = activity.application as ReviewerApplication

        // Only subdirectories are considered, and any directory for which modelFromPath returns
        // null is skipped; listFiles may return null, and then nothing is added.
        app.mibLibraryDirectory.listFiles { pathname -> pathname.isDirectory }?.forEach {
            LocalIssueModel.modelFromPath(it, resources.getString(R.string.issue_no_title), getIssueLayoutType())?.let { item ->
                adapter.data.add(item)
                adapter.notifyItemInserted(adapter.data.size - 1)
            }
        }

        adapter.notifyDataSetChanged()

        (activity.application as ReviewerApplication).let {
            // Registering here makes the push callbacks reach this fragment until onDestroy
            // removes it.
            it.issuePushListeners += this
        }

        ReviewerPreferences.getInstance(activity.applicationContext)
        mLoginPreferences = LoginPreferences(activity.applicationContext)
    }

    override fun onDestroy() {
        (activity.application as ReviewerApplication).let {
            it.issuePushListeners -= this
        }
        // The tick is stopped so that no queued run fires after the fragment is destroyed.
        stopExtractionTick()

        super.onDestroy()
    }

    /**
     * Stops the repeating extraction tick. Clearing both fields lets the next extraction start its
     * own tick.
     */
    private fun stopExtractionTick() {
        if (extractionTick != null)
            extractionTickHandler?.removeCallbacks(extractionTick!!)

        extractionTickHandler = null
        extractionTick = null
    }

    /**
     * Keeps the empty-library view in step with inserts, removals and full refreshes; item changes
     * keep the count, so they are not observed.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateLibraryVisibility()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateLibraryVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateLibraryVisibility()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updatePushInfo()

        val libraryView = this.view!!.findViewById<LibraryView>(R.id.library_view)

        libraryView?.let {
            it.adapter = adapter
            it.setHasFixedSize(true)

            val layoutManager = GridLayoutManager(it.context, spanCount)

            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Each item fills exactly one cell, so every row holds spanCount items.
                override fun getSpanSize(position: Int): Int = 1
            }



            it.layoutManager = layoutManager

            it.clipChildren = false

            it.addItemDecoration(object : RecyclerView.ItemDecoration() {})


        }

        // Runs once by hand for the initial data, since the observer registered below only sees
        // later changes.
        updateLibraryVisibility()

        adapter.registerAdapterDataObserver(adapterObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_local_issues, container, false)
    }

    /**
     * Exactly one of the grid and the empty-library view is visible at a time, chosen by whether
     * the adapter holds any item.
     */
    fun updateLibraryVisibility() {
        if(adapter.data.isEmpty()) {
            view!!.findViewById<LibraryView>(R.id.library_view)?.visibility = View.GONE
            view!!.findViewById<RelativeLayout>(R.id.empty_library_view)?.visibility = View.VISIBLE
        }
        else {
            view!!.findViewById<LibraryView>(R.id.library_view)?.visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.empty_library_view)?.visibility = View.GONE
        }

    }

    fun updatePushInfo() {

        // The activity must be a MainActivity. When its push server has not been started, only the
        // "push disabled" text is shown.
        val mainActivity = (activity as MainActivity)

        if(mainActivity.pushServer.wasStarted()) {

            view!!.findViewById<TextView>(R.id.push_disabled)?.visibility = View.GONE

            val addresses = getLocalInterfaceAddresses()
            if(addresses.isEmpty()) {
                view!!.findViewById<ListView>(R.id.addresses)?.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.device_addresses_title)?.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.no_address)?.visibility = View.VISIBLE
            }
            else {
                view!!.findViewById<ListView>(R.id.addresses)?.visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.no_address)?.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.device_addresses_title)?.visibility = View.VISIBLE
                // The plural title is used when more than one local address exists; for example,
                // one address uses the singular title and two use the plural one.
                view!!.findViewById<TextView>(R.id.device_addresses_title)?.setText(if(addresses.size > 1) R.string.device_addresses_title_plural else R.string.device_addresses_title)
                view!!.findViewById<TextView>(R.id.device_name)?.visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.device_name)?.text = resources.getString(R.string.device_name, mainActivity.nsdServiceName)
                view!!.findViewById<ListView>(R.id.addresses)?.let {
                    it.adapter = DeviceAddressAdapter(activity, addresses, R.layout.device_address_item)
                }
            }
        }
        else {
            view!!.findViewById<TextView>(R.id.push_disabled)?.visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.device_addresses_title)?.visibility = View.GONE
            view!!.findViewById<TextView>(R.id.device_name)?.visibility = View.GONE
            view!!.findViewById<ListView>(R.id.addresses)?.visibility = View.GONE
            view!!.findViewById<TextView>(R.id.no_address)?.visibility = View.GONE
        }
    }

    override fun onIssueTransferStarted(session: NanoHTTPD.IHTTPSession) {
        issueTransfers.add(session)

        // The transfer callbacks may run off the UI thread, so view changes are posted to it.
        activity.runOnUiThread {
            showReceivingIssueFrame(this)
        }
    }

    override fun onIssueTransferComplete(session: NanoHTTPD.IHTTPSession) {
        issueTransfers.remove(session)

        activity.runOnUiThread {
            // The frame hides only after the last open session ends; with two transfers,
            // completing the first leaves one session and keeps the frame visible.
            if(issueTransfers.isEmpty()) {
                hideReceivingIssueFrame(this)
            }
        }
    }

    override fun onIssueExtractionStarted(name: String, issueDir: File) {
        extractingIssues.add(issueDir.path)

        activity.runOnUiThread {
              // Adds a placeholder row whose path is the issue directory; the progress and push
              // callbacks later find it by that path and replace it.
              var model = LocalIssueModel(issueDir.path, name, "Extraction Issue", Date(issueDir.lastModified()).toString(), null)
              adapter.data.add(model)
              adapter.notifyItemInserted(adapter.data.size - 1)
              view!!.findViewById<LibraryView>(R.id.library_view)?.scrollToPosition(adapter.data.size - 1)
        }
    }

    override fun onIssueExtractionFailed(name: String, issueDir: File) {
        // As in onIssuePushed, the tick stops before its row goes.
        stopExtractionTick()

        extractingIssues.remove(issueDir.path)

        // Only the first row with a matching path is removed; with no such row nothing changes.
        adapter.data.firstOrNull() {it.path == issueDir.path }?.let {
            val index = adapter.data.indexOf(it)
            adapter.data.removeAt(index)
            adapter.notifyItemRemoved(index)
        }
    }

    override fun onIssueExtractionProgress(name: String, issueDir: File, progress: Int, max: Int) {

        // Progress can arrive without a prior start callback, in which case the row is created
        // here with the 4_dot text.
        extractingIssues.add(issueDir.path)

        val existing = adapter.data.firstOrNull() {it.path == issueDir.path }

        if (existing == null) {

            val model = LocalIssueModel(issueDir.path, name, getString(R.string.extracting_issue_progress_description_4_dot, progress, max), Date(issueDir.lastModified()).toString(), null)
            model.path?.let { extractingIssues.add(it) }
            adapter.data.add(model)
            adapter.notifyItemInserted(adapter.data.size - 1)

        } else {

            val index = adapter.data.indexOf(existing)

            var model: LocalIssueModel? = null

            // The checks run in order and the last match wins. A description ending in one dot
            // gets the 2_dot string, two dots the 3_dot string, three dots the 4_dot string, and
            // four dots the blank string. A description with no dot gets the 1_dot string. The
            // last check covers every description without a trailing dot, so model is never null
            // below.
            if(adapter.data[index].description!!.endsWith(".")) {

                model = existing.copy(description = getString(R.string.extracting_issue_progress_description_2_dot, progress, max))
            }
            if(adapter.data[index].description!!.endsWith("..")) {

                model = existing.copy(description = getString(R.string.extracting_issue_progress_description_3_dot, progress, max))
            }
            if(adapter.data[index].description!!.endsWith("...")) {

                model = existing.copy(description = getString(R.string.extracting_issue_progress_description_4_dot, progress, max))
            }
            if(adapter.data[index].description!!.endsWith("....")) {

                model = existing.copy(description = getString(R.string.extracting_issue_progress_description_blank, progress, max))
            }
            if(!adapter.data[index].description!!.endsWith(".")) {

                model = existing.copy(description = getString(R.string.extracting_issue_progress_description_1_dot, progress, max))
            }

            // The row is replaced rather than edited, and notifyItemChanged redraws it in place.
            adapter.data.removeAt(index)
            adapter.data.add(index, model!!)
            adapter.notifyItemChanged(index)

            // Once progress reaches max, for example 10 of 10, a tick starts, unless one is
            // already running. The tick keeps cycling the dots with max of max while the push
            // finishes.
            if (progress == max && extractionTickHandler == null && extractionTick == null) {
                extractionTickHandler = Handler()
                // The runnable captures index and existing from this call and rewrites that index
                // on every run, following the same order of dot checks as above.
                extractionTick = object : Runnable {
                    override fun run() {
                        // The tick reposts itself before updating, so it repeats every 500 ms
                        // until onIssuePushed, onIssueExtractionFailed or onDestroy removes the
                        // callback.
                        extractionTickHandler?.postDelayed(this, 500)

                        if(adapter.data[index].description!!.endsWith(".")) {

                            model = existing.copy(description = getString(R.string.extracting_issue_progress_description_2_dot, max, max))
                        }
                        if(adapter.data[index].description!!.endsWith("..")) {

                            model = existing.copy(description = getString(R.string.extracting_issue_progress_description_3_dot, max, max))
                        }
                        if(adapter.data[index].description!!.endsWith("...")) {

                            model = existing.copy(description = getString(R.string.extracting_issue_progress_description_4_dot, max, max))
                        }
                        if(adapter.data[index].description!!.endsWith("....")) {

                            model = existing.copy(description = getString(R.string.extracting_issue_progress_description_blank, max, max))
                        }
                        if(!adapter.data[index].description!!.endsWith(".")) {

                            model = existing.copy(description = getString(R.string.extracting_issue_progress_description_1_dot, max, max))
                        }
                        adapter.data.removeAt(index)
                        adapter.data.add(index, model!!)
                        adapter.notifyItemChanged(index)
                    }
                }
                // The first run happens at once, and that run schedules the next one.
                extractionTick!!.run()
            }

        }

    }

    override fun onIssuePushed(name: String, issueDir: File) {

        // The tick is stopped before the row is replaced, so it cannot overwrite the finished
        // model.
        stopExtractionTick()

        extractingIssues.remove(issueDir.path)

        // Rebuilds the row from the finished directory. An existing placeholder is replaced at its
        // index, otherwise the row is appended, and the grid scrolls to it. If modelFromPath
        // returns null, no row changes.
        LocalIssueModel.modelFromPath(issueDir, resources.getString(R.string.issue_no_title), getIssueLayoutType())?.let { model ->
            val existing = adapter.data.firstOrNull() {it.path == issueDir.path }

            if (existing != null) {

                val index = adapter.data.indexOf(existing)

                adapter.data.removeAt(index)
                adapter.data.add(index, model)
                adapter.notifyItemChanged(index)

                view!!.findViewById<LibraryView>(R.id.library_view)?.scrollToPosition(index)
            }
            else {
                adapter.data.add(model)
                adapter.notifyItemInserted(adapter.data.size - 1)

                view!!.findViewById<LibraryView>(R.id.library_view)?.scrollToPosition(adapter.data.size - 1)
            }
        }

        // Auto-opening defaults to true when the preference is unset. The content type is
        // dispatched as in the adapter's click callback, but with the pushed name as the title.
        if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_open_issues",true))
        {
            //read content type

            var contentType = getContentType(issueDir.path)

            if(contentType == "pdf"){
                val intent = createOpenContentIntent(activity, issueDir.path, name, 0, "pdf")
                startActivity(intent)
            }
            else if(contentType == "html"){
                val intent = createOpenContentIntent(activity, issueDir.path + "/", name, 0, "html")
                startActivity(intent)
            }
            else if(contentType == "video"){
                (activity.application as ReviewerApplication).openMainActivity()
                val intent = Intent(activity, MediaActivity::class.java)
                intent.putExtras(MediaActivity.createBundle(issueDir.path + "/data"))
                activity.startActivity(intent)

            }
            else if(contentType == "grid"){
                val intent = createOpenContentIntent(activity, issueDir.path + "/", name, 0, "grid")
                startActivity(intent)
            }
            else
            {
                val intent = createOpenIssueIntent(activity, issueDir.path)
                startActivity(intent)
            }

        }

        (activity.application as ReviewerApplication).let {
            if(it.isNotAlvaVexUser()) {
                // The push state counts pushes for users for whom isNotAlvaVexUser is true; the
                // count goes up by one before the ad check.
                var count = ReviewerPreferences.getPushState()
                ReviewerPreferences.savePushState(count + 1)
                // Every frequency-th push shows an interstitial, which starts the count again.
                if (it.checkFrequencyToShowAd()) showInterstitialAd(activity) else AppPreferences.pushes += 1
            }
        }

        // The flag is true only when the stored push state is exactly 1, for example after the
        // first counted push following a state of 0. It is then sent with the session token in the
        // push event.
        AppPreferences.clearMibCount = ReviewerPreferences.getPushState() == 1
        AppEventAsyncTask(activity, activity.applicationContext).execute(AppEvent(1, mLoginPreferences?.sessionToken, "push", AppPreferences.clearMibCount))

    }

}
