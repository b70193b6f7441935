/*
 * Shows the about screen: a version label, a list of licenses parsed from a bundled JSON asset,
 * and a hidden tap counter on the version. Taps 6 to 9 show a countdown toast. The tenth tap opens
 * an "arnold" issue, extracting it from a bundled archive first if it is not already on disk.
 * clickNumber is reset to 0 only after the issue is opened or the extraction fails.
 */
package com.alvavex.designd.reviewer.fragment

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.alvavex.designd.license.LicenseAdapter
import com.alvavex.designd.license.LicenseInfo
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.util.copyFile
import com.alvavex.designd.util.createOpenIssueIntent
import com.alvavex.designd.util.extractMib

import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

import kotlin.Pair

import org.apache.commons.io.FileUtils

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Displays information about the app, including version info and licenses.
 */
class AboutFragment : Fragment() {
  companion object {
    /**
     * Number of taps on the version label that triggers the hidden feature.
     */
    private const val CLICK_TARGET = 10
    private const val LICENSE_JSON = "license_info.json"
  }

  /**
   * Reset only when extraction completes or fails. If the extracted issue already exists, the count
   * stays at 10 or more, and further taps do nothing for this fragment instance.
   */
  private var clickNumber: Int = 0
  /**
   * Holds the current countdown toast so the next tap can cancel it before showing a new one.
   */
  private var toast: Toast? = null

  override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val layout = inflater.inflate(R.layout.fragment_about, container, false)

    val version = layout.findViewById<TextView>(R.id.version)!!

    version.text = "9.0.0"

    version.setOnClickListener {
      clickNumber++

      if (clickNumber == CLICK_TARGET) {
        // Removes any pending countdown toast so it does not overlap the launch toast.
        toast?.cancel()
        toast = null

        Toast.makeText(activity, R.string.arnold_title, Toast.LENGTH_LONG).show()

        // activity is null when the fragment is detached; in that case the tap is counted but
        // nothing is launched.
        val context = activity

        if (context != null) {
          val arnoldDir = File(context.filesDir, "arnold")
          val mibFile = File(arnoldDir, "arnold.mib")
          val issueDir = File(arnoldDir, "issue")

          // A previous extraction left the issue behind, so it is opened directly without
          // copying or extracting again.
          if (issueDir.exists()) {
            context.startActivity(createOpenIssueIntent(context, issueDir.path))
            clickNumber = 0
          } else {
            // Copies the archive out of assets into the files directory so extractMib can read it
            // as a regular file.
            copyFile(
              context.assets,
              "arnold/arnold.mib",
              arnoldDir)

            // Extraction runs on the io scheduler and its results are delivered on the main
            // thread. sample(100 ms) passes at most one progress item per 100 ms window to
            // onMibExtracted.
            extractMib(activity, mibFile, issueDir)
              .sample(100, TimeUnit.MILLISECONDS)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                { pair -> onMibExtracted(pair) },
                { throwable -> onArnoldError(throwable) },
                {
                  // Only the archive is removed. The extracted issue stays, so later launches
                  // take the direct branch.
                  FileUtils.deleteQuietly(mibFile)
                  context.startActivity(createOpenIssueIntent(context, issueDir.path))
                  clickNumber = 0
                })
          }
        }
      }

      // Counts down only on taps 6 through 9. For example, tap 7 shows 10 - 7 = 3 steps left. On
      // tap 10 the first branch runs instead.
      if (clickNumber > 5 && clickNumber < CLICK_TARGET) {
        toast?.cancel()

        toast = Toast.makeText(
          activity,
          getString(R.string.arnold_steps_left, (CLICK_TARGET - clickNumber)),
          Toast.LENGTH_SHORT)
        toast?.show()
      }
    }

    val recyclerView = layout.findViewById<RecyclerView>(R.id.recycler_view)!!

    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = LinearLayoutManager(activity)

    // Fill the RecyclerView with license entries
    try {
      // use closes the reader, and with it the asset stream, whether or not parsing succeeds.
      val licenseInfo = InputStreamReader(activity.assets.open(LICENSE_JSON)).use {
        Gson().fromJson(it, LicenseInfo::class.java)
      }

      // Gson returns null for an empty document; in that case the list is left without an adapter.
      if (licenseInfo != null) {
        recyclerView.adapter = LicenseAdapter(licenseInfo)
      }
    } catch (e: IOException) {
      Log.e("AboutActivity", "Unable to parse licenses", e)
    }

    return layout
  }

  private fun onArnoldError(throwable : Throwable) {
    Log.e("AboutFragment", "Arnold failed: $throwable", throwable)

    // Resetting the counter lets another ten taps retry the copy and extraction.
    clickNumber = 0
  }

  private fun onMibExtracted(pair : Pair<*, *>) {
  }
}
