package com.alvavex.svenbenny.applib.hacks

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import java.io.File

/**
 * The activities that can handle an intent, most recently chosen first. Each choice is kept in a
 * history file (one flattened component name a line, newest first) in the app's files directory.
 * One model per history file name.
 */
class AlvaVexActivityChooserModel private constructor(context: Context, historyFileName: String) {

    interface OnChooseActivityListener {
        fun onChooseActivity(host: AlvaVexActivityChooserModel, intent: Intent): Boolean
    }

    private val context: Context = context.applicationContext
    private val historyFile = File(this.context.filesDir, historyFileName)
    private var intent: Intent? = null
    private var activities: List<ResolveInfo> = emptyList()
    private var listener: OnChooseActivityListener? = null

    fun setIntent(intent: Intent) {
        this.intent = intent
        sortActivities()
    }

    val activityCount: Int
        get() = activities.size

    fun getActivity(index: Int): ResolveInfo = activities[index]

    fun setOnChooseActivityListener(listener: OnChooseActivityListener) {
        this.listener = listener
    }

    /**
     * Records the choice and returns the intent aimed at the chosen activity, or null when the
     * listener handled it.
     */
    fun chooseActivity(index: Int): Intent? {
        val base = intent ?: return null
        val info = activities[index].activityInfo
        val chosen = ComponentName(info.packageName, info.name)
        val choiceIntent = Intent(base).setComponent(chosen)
        val history = readHistory().filter { it != chosen.flattenToString() }
        historyFile.writeText((listOf(chosen.flattenToString()) + history).joinToString("\n"))
        sortActivities()
        if (listener?.onChooseActivity(this, Intent(choiceIntent)) == true) return null
        return choiceIntent
    }

    private fun readHistory(): List<String> =
            if (historyFile.exists()) historyFile.readLines().filter { it.isNotEmpty() } else emptyList()

    private fun sortActivities() {
        val base = intent ?: return
        val history = readHistory()
        val resolved = context.packageManager.queryIntentActivities(base, 0)
        activities = resolved.sortedBy { info ->
            history.indexOf(ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString())
                    .let { if (it < 0) Int.MAX_VALUE else it }
        }
    }

    companion object {
        private val models = HashMap<String, AlvaVexActivityChooserModel>()

        @JvmStatic
        fun get(context: Context, historyFileName: String): AlvaVexActivityChooserModel = synchronized(models) {
            models.getOrPut(historyFileName) { AlvaVexActivityChooserModel(context, historyFileName) }
        }
    }
}
