/*
 * Hosts the app's preference screen, loaded from R.xml.settings, and reacts to changes in two
 * settings. The device-name preference's summary is set when the screen is created and kept in
 * sync on each change. Turning data collection off shows a restart-required snackbar, and turning
 * it on starts Bugsnag right away.
 */
package com.alvavex.designd.reviewer.fragment

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceFragment
import android.preference.PreferenceManager

import com.bugsnag.android.Bugsnag
import com.google.android.material.snackbar.Snackbar
import com.alvavex.designd.reviewer.R

/**
 * A [PreferenceFragment] containing the entire suite of app settings.
 */
class SettingsFragment: PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
  companion object {
    /**
     * Public so other code can read the same SharedPreferences entries under these keys.
     */
    const val ALLOW_DATA_COLLECTION_KEY = "allow_data_collection"
    const val AUTO_OPEN_ISSUES_KEY = "auto_open_issues"
    const val DEBUG_MODE_KEY = "debug_mode"
    const val DEVICE_NAME_KEY = "device_name"
    const val ISSUE_LAYOUT_TYPE_KEY = "issue_layout_type"
  }

  /**
   * Assigned in onCreate, which must run before onDestroy uses it to unregister the listener.
   */
  lateinit var prefs: SharedPreferences

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    addPreferencesFromResource(R.xml.settings)

    val context = activity

    prefs = PreferenceManager.getDefaultSharedPreferences(context)

    // Fills in the summary at startup, because the change listener fires only on later edits. An
    // unset name shows "".
    findPreference(DEVICE_NAME_KEY)?.summary = prefs.getString(DEVICE_NAME_KEY, "")
    // Registered here and unregistered in onDestroy, so callbacks stop when the fragment is
    // destroyed.
    prefs.registerOnSharedPreferenceChangeListener(this)
  }

  override fun onDestroy() {
    prefs.unregisterOnSharedPreferenceChangeListener(this)

    super.onDestroy()
  }

  /**
   * The prefs parameter shadows the field and is the instance that changed.
   */
  override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
    if (key == DEVICE_NAME_KEY && prefs != null) {
      // Update the device name summary to match the current value.
      val pref = findPreference(DEVICE_NAME_KEY)

      if (pref != null) pref.summary = prefs.getString(DEVICE_NAME_KEY, "")
    }

    if (key == ALLOW_DATA_COLLECTION_KEY && prefs != null) {
      // An unset value counts as disabled. A running Bugsnag session is not stopped here; the
      // snackbar asks the user to restart, and the view null check skips the snackbar when there
      // is no view.
      if (!prefs.getBoolean(ALLOW_DATA_COLLECTION_KEY, false)) {
        val rootView = view

        if (rootView != null)
          Snackbar.make(rootView, R.string.setting_allow_data_collection_disable_restart_required, Snackbar.LENGTH_LONG).show()
      } else {
        Bugsnag.start(activity.applicationContext)
      }
    }
  }
}
