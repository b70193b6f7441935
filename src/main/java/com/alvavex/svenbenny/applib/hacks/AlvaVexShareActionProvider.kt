package com.alvavex.svenbenny.applib.hacks

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View

import androidx.core.view.ActionProvider

import com.alvavex.svenbenny.applib.R

/**
 * A provider for share actions for managing the life cycle of a share
 * action in an ActionBar.
 * <p>
 * The user is presented with a sub menu of applications that can handle
 * sharing. Upon selection the chosen activity is started.
 * </p>
 * <p>
 * This provider has the following features:
 * </p>
 * <ul>
 * <li>Shows a sub menu with available activities capable of handling share
 * intents.</li>
 * <li>Immediately starts the chosen activity after a user selects an
 * activity from the sub menu.</li>
 * <ul>
 * <p>
 * In order to use it you also need to specify the default share intent via <br>
 * {@link #setShareIntent(android.content.Intent) setShareIntent(Intent shareIntent)}.
 * </p>
 * <p>
 * The sub-menu created by an instance of this provider always has the default group
 * id {@link Menu#NONE}.
 * <p>
 * In order to be able to use a custom history file for the backing ActivityChooserModel
 * of the provider it is necessary to provide a suitable file name via
 * {@link #setShareHistoryFileName(String) setShareHistoryFileName(String shareHistoryFile)}.
 * If none is provided {@link #DEFAULT_SHARE_HISTORY_FILE_NAME} will be used as the file name.
 *
 * @see androidx.core.view.ActionProvider
 *
 */
class AlvaVexShareActionProvider
/**
 * Creates a new instance.
 *
 * @param context Context for accessing resources.
 */
(private val mContext: Context) : ActionProvider(mContext) {
    // At most this many targets (4) are listed directly in the sub-menu; any others are reached
    // only through the "see all" entry.
    private val mMaxShownActivityCount: Int = DEFAULT_INITIAL_ACTIVITY_COUNT
    private val mOnMenuItemClickListener: ShareMenuItemOnMenuItemClickListener = ShareMenuItemOnMenuItemClickListener()
    private var mShareHistoryFileName: String = DEFAULT_SHARE_HISTORY_FILE_NAME

    /**
     * Sets the file name of the share history file.
     *
     * @param shareHistoryFile The share history file name.
     */
    fun setShareHistoryFileName(shareHistoryFile: String) {
        mShareHistoryFileName = shareHistoryFile
        // Every model lookup passes the current file name, so the share-target policy is attached
        // again to the model for the new name.
        setActivityChooserPolicyIfNeeded()
    }
    private var mOnChooseActivityListener: AlvaVexActivityChooserModel.OnChooseActivityListener? = null
    private var mOnShareTargetSelectedListener: OnShareTargetSelectedListener? = null

    fun setShareIntent(shareIntent: Intent) {
        // The intent goes to the model for the file name set at this moment, so the history file
        // name should be set before this call.
        val dataModel = AlvaVexActivityChooserModel.get(mContext, mShareHistoryFileName)
        dataModel.setIntent(shareIntent)
    }

    /**
     * Gets whether this provider has a submenu, that is, whether we have
     * a sub-menu to show for sharing.
     *
     * @return True if the item should have a submenu.
     */
    override fun hasSubMenu(): Boolean {
        // Always true, so the host calls onPrepareSubMenu to build the list of share targets each
        // time the menu opens.
        return true
    }

    /**
     * Called to get an action view.
     *
     * This will be the share button
     */
    override fun onCreateActionView(): View {

        val dataModel = AlvaVexActivityChooserModel.get(mContext, mShareHistoryFileName)
        val activityChooserView = AlvaVexActivityChooserView(mContext)
        activityChooserView.setActivityChooserModel(dataModel)

        val resources = mContext.resources
        activityChooserView.setExpandActivityOverflowButtonDrawable(
                resources.getDrawable(R.drawable.share))
        activityChooserView.setProvider(this)

        activityChooserView.setDefaultActionButtonContentDescription(
                R.string.shareactionprovider_share_with_application)
        activityChooserView.setExpandActivityOverflowButtonContentDescription(
                R.string.shareactionprovider_share_with)

        return activityChooserView
    }

    /**
     * Called when the sub-menu is created.
     */
    override fun onPrepareSubMenu(subMenu: SubMenu) {
        // Clear since the order of items may change.
        subMenu.clear()

        val dataModel = AlvaVexActivityChooserModel.get(mContext, mShareHistoryFileName)
        val packageManager = mContext.packageManager

        val expandedActivityCount = dataModel.activityCount
        // Example: 6 targets and a limit of 4 give items 0..3 here, then a "see all" sub-menu with
        // id 4 that lists all 6 targets, ids 0..5.
        val collapsedActivityCount = Math.min(expandedActivityCount, mMaxShownActivityCount)

        // Populate the sub-menu with a sub set of the activities.
        for (i in 0 until collapsedActivityCount) {
            val activity = dataModel.getActivity(i)
            // The item id is the model index that the click listener passes to chooseActivity, so
            // ids and model order must stay in step.
            subMenu.add(Menu.NONE, i, i, activity.loadLabel(packageManager)).setIcon(
                    activity.loadIcon(packageManager)).setOnMenuItemClickListener(
                    mOnMenuItemClickListener)
        }

        // Show the expand menu if some activities are not shown.
        if (collapsedActivityCount < expandedActivityCount) {
            // Populate the expanded sub-menu with all of the activities.
            val expandedSubMenu = subMenu.addSubMenu(Menu.NONE, collapsedActivityCount,
                                                     collapsedActivityCount,
                                                     mContext.getString(R.string.activity_chooser_view_see_all))
            // The first targets appear again here with the same ids, so one shared listener serves
            // both menus.
            for (i in 0 until expandedActivityCount) {
                val activity = dataModel.getActivity(i)
                expandedSubMenu.add(Menu.NONE, i, i, activity.loadLabel(packageManager)).setIcon(
                        activity.loadIcon(packageManager)).setOnMenuItemClickListener(
                        mOnMenuItemClickListener)
            }
        }
    }

    /**
     * Interface for listening to the selection of a share target.
     */
    interface OnShareTargetSelectedListener {

        /**
         * Called when a share target has been selected. The host
         * can set a custom behavior as a response to the selection
         * by registering a listener.
         *
         * @param source The provider that reported the share history change.
         * @param intent The intent where the selected target is recorded.
         *
         * @return Whether the selection was handled.
         *
         * @see AlvaVexActivityChooserModel.OnChooseActivityListener
         */
        fun onShareTargetSelected(source: AlvaVexShareActionProvider, intent: Intent): Boolean

    }

    /**
     * This a proxy listener for the real
     * [AlvaVexActivityChooserModel.OnChooseActivityListener].
     * It notifies the registered share target listener.
     */
    inner class ShareActivityChooserModelPolicy :
            AlvaVexActivityChooserModel.OnChooseActivityListener {

        /**
         * Notifies the share target listener, if any; always returns false.
         */
        override fun onChooseActivity(host: AlvaVexActivityChooserModel, intent: Intent): Boolean {

            if (mOnShareTargetSelectedListener != null) {
                mOnShareTargetSelectedListener!!.onShareTargetSelected(this@AlvaVexShareActionProvider,
                                                                       intent)
            }
            // Reports the choice as not handled whatever the share-target listener returned,
            // because that listener's result is ignored.
            return false
        }
    }

    /**
     * A click listener for the share sub-menu items that starts the chosen activity.
     */
    inner class ShareMenuItemOnMenuItemClickListener :
            MenuItem.OnMenuItemClickListener {

        override fun onMenuItemClick(item: MenuItem): Boolean {
            val dataModel = AlvaVexActivityChooserModel.get(mContext, mShareHistoryFileName)

            // A null intent starts nothing, but the click still counts as consumed.
            val launchIntent = dataModel.chooseActivity(item.itemId)
            if (launchIntent != null) {
                // When the task is reset from the launcher, the share target is cleared from this
                // task, so the user comes back to this app rather than to the share screen.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                mContext.startActivity(launchIntent)
            }

            return true
        }
    }

    fun setOnShareTargetSelectedListener(listener: OnShareTargetSelectedListener) {
        mOnShareTargetSelectedListener = listener
        setActivityChooserPolicyIfNeeded()
    }

    private fun setActivityChooserPolicyIfNeeded() {
        // With no share-target listener there is nothing to forward, so the model keeps whatever
        // choose-activity listener it already has.
        if (mOnShareTargetSelectedListener == null) {
            return
        }

        // One proxy is created and reused across file-name changes.
        if (this.mOnChooseActivityListener == null) {
            this.mOnChooseActivityListener = ShareActivityChooserModelPolicy()
        }

        // Called from both setters, so the policy reaches the current model whichever of the two
        // setters runs last.
        AlvaVexActivityChooserModel.get(mContext, mShareHistoryFileName).setOnChooseActivityListener(
                this.mOnChooseActivityListener!!)
    }

    companion object {
        // Cached values for some constants
        val DEFAULT_SHARE_HISTORY_FILE_NAME = "share_history.xml"
        private val DEFAULT_INITIAL_ACTIVITY_COUNT = 4
    }
}
