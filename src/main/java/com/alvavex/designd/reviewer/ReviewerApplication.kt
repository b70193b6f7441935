/*
 * Runs as the app's Application object and owns a lazily built push server whose three callbacks
 * handle each incoming transfer. The callbacks check login, upgrade and daily quota state, copy
 * the received file to a timestamped .tmp, and extract it by content type into the push library,
 * posting progress, failure and success notifications tagged per push. The file-type header read
 * when a transfer starts is stored in contentType and read later by the receive callback, and the
 * current issuePushListeners are told of each stage. The activity last passed to setActivity hosts
 * the login snackbar and the login and alert dialogs, so it must be a FragmentActivity, and a
 * MainActivity on the upgrade path, whenever a transfer starts. onCreate starts crash reporting
 * behind a consent check, sets up preferences, ads, image loading and push tokens, and calls
 * upgrade, which clears old demo files.
 */
package com.alvavex.designd.reviewer

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.multidex.MultiDexApplication
import com.bugsnag.android.Bugsnag
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.google.android.material.snackbar.Snackbar
import com.alvavex.designd.messaging.gcm.GcmManager
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.designd.reviewer.push.server.PushServer
import com.alvavex.designd.reviewer.util.AppEvent
import com.alvavex.designd.reviewer.util.AppEventAsyncTask
import com.alvavex.designd.reviewer.util.AssetMibComparator
import com.alvavex.designd.reviewer.util.AlvaVexAlertDialog
import com.alvavex.designd.reviewer.util.AlvaVexLoginReviewerDialog
import com.alvavex.designd.reviewer.util.RemoveForceUpgradeDialog
import com.alvavex.designd.reviewer.util.RemoveLoginAlertDialog
import com.alvavex.designd.reviewer.util.RemoveLoginDialog
import com.alvavex.designd.reviewer.util.getUserConsentForDataCollection
import com.alvavex.designd.reviewer.util.registerPushNotificationToken
import com.alvavex.designd.util.createOpenContentIntent
import com.alvavex.designd.util.createOpenIssueIntent
import com.alvavex.designd.util.extractMib
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.services.download.PDFContentUnziper
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import org.apache.commons.io.FileUtils
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Extends MultiDexApplication, so the platform creates one instance per process before any
 * activity exists; its instance fields act as process-wide state shared by the push callbacks and
 * the activities that reach it.
 */
class ReviewerApplication : MultiDexApplication() {
    /**
     * Created in onCreate. Until then it is null: checkUserLogin then reports no session,
     * isNotAlvaVexUser returns false, and isPushAllowed takes the unrestricted path.
     */
    private var mLoginPreferences: LoginPreferences? = null
    /**
     * The activity last passed to setActivity. The push callbacks cast it without checks, so it
     * must be set before the first transfer starts.
     */
    private var mActivity: Activity? = null
    /**
     * Written by the transfer-started callback from the file-type header, and null when the sender
     * omits it. The receive callback compares it with the CONTENT_TYPE_* constants to pick an
     * extraction branch.
     */
    var contentType: String? = null
    /**
     * Replaced as a whole list rather than changed in place. Each callback iterates whichever list
     * is current when it fires, so a list assigned during an extraction receives only the later
     * events of that push.
     */
    var issuePushListeners: List<MainActivity.OnIssuePushListener> = emptyList()
    /**
     * Evaluated once, on first access; the !! throws if external storage is unavailable at that
     * moment. The folder is not created here: copyTo in the receive callback creates it as the
     * parent of the .tmp file.
     */
    val mibLibraryDirectory by lazy {
        File(
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!,
            "push_library"
        )
    }

    /**
     * Built on first access of this property, not in onCreate, and listens on the port from the
     * reviewer_listening_port integer resource. The three lambdas are passed in this order:
     * transfer started, transfer complete, and file received with its name and the received file.
     */
    val pushServer by lazy {
        PushServer(
            assets, resources.getInteger(R.integer.reviewer_listening_port),
            {
                Log.d(TAG, "transfer started: ${it.headers}")
                contentType = it.headers["alvavex_file_type"]
                // The daily reset runs before any quota check below, so the first transfer after
                // the stored day has ended is judged against a push state of 0.
                initializePushes()
                // Only the first matching branch runs, in this order of priority: pushes blocked
                // at app level, a stored logged-out push state, a missing session token, quota
                // that allows the push, and finally exhausted quota.
                when {
                    // A false app-level isPushAllowed flag outranks every other state and calls
                    // MainActivity.onUpdateNeeded. The dialog check stops repeated transfers from
                    // calling it again while a force-upgrade dialog is attached.
                    !AppPreferences.isPushAllowed -> {
                        // Both casts throw if the current activity is null or of another type, so
                        // this branch needs MainActivity to be the activity last set.
                        if (!RemoveForceUpgradeDialog.checkDialogExists((getActivity() as FragmentActivity).supportFragmentManager)) {
                            (getActivity() as MainActivity).onUpdateNeeded()
                        }
                    }
                    // With a stored logged-out push state, any login alert dialogs are dismissed
                    // and the login dialog opens with skipping disabled (0), unless a login dialog
                    // is already attached.
                    ReviewerPreferences.getPushStateLogOut() -> {
                        if (!RemoveLoginDialog.checkDialogExists((getActivity() as FragmentActivity).supportFragmentManager)) {
                            RemoveLoginAlertDialog.dismissAllDialogs((getActivity() as FragmentActivity).supportFragmentManager)
                            getActivity()?.let { activity -> openLoginDialog(0, activity = activity) }
                        }
                    }
                    // checkUserLogin is true when no session token is stored. Both skip states
                    // then take the same steps: an open reader is closed, and checkLoginSnackBar
                    // shows the snackbar, or the dialog if a snackbar is already up, with skipping
                    // disabled.
                    checkUserLogin() -> {
                        if (!ReviewerPreferences.getLoginSkipState()) {
                            if (!RemoveLoginDialog.checkDialogExists((getActivity() as FragmentActivity).supportFragmentManager)) {
                                closeMibReaderActivity()
                                checkLoginSnackBar(
                                    0,
                                    activity = getActivity() as FragmentActivity
                                )
                            }
                        } else {
                            if (!RemoveLoginDialog.checkDialogExists((getActivity() as FragmentActivity).supportFragmentManager)) {
                                closeMibReaderActivity()
                                checkLoginSnackBar(
                                    0,
                                    activity = getActivity() as FragmentActivity
                                )
                            }
                        }
                    }
                    // Reached only with a session token and app-level pushes allowed.
                    // isPushAllowed is true for any role other than "user", and for "user" only
                    // while today's push state is below the stored mib count.
                    isPushAllowed() -> {
                        // A role-"user" push fetches the ad frequency its count is checked against.
                        if (isNotAlvaVexUser()) getFrequency()
                        // Listeners hear of the start only when every gate above has passed; a
                        // rejected transfer produces no listener call in this callback.
                        issuePushListeners.forEach { listener -> listener.onIssueTransferStarted(it) }
                    }
                    else -> {
                        // Only a "user" role whose daily push state has reached its mib count gets
                        // here. The reader is closed, and alert dialog type 2 opens unless an
                        // alert dialog is already attached.
                        closeMibReaderActivity()
                        if (!RemoveLoginAlertDialog.checkDialogExists((getActivity() as FragmentActivity).supportFragmentManager)) {
                            openAlertDialog(2, activity = getActivity()!!)
                        }
                    }
                }
            },
            {
                Log.d(TAG, "transfer started: ${it.headers}")
                // onIssueTransferComplete fires only when all four gates pass: no logged-out push
                // state, a session token stored, app-level pushes allowed, and isPushAllowed true.
                // In any other state the event is dropped without a trace beyond the log line.
                if (!ReviewerPreferences.getPushStateLogOut() && !checkUserLogin() && AppPreferences.isPushAllowed && isPushAllowed()) {
                    issuePushListeners.forEach { listener -> listener.onIssueTransferComplete(it) }
                }
            },
            { name, mibFile ->
                // This push's type, read once: a later transfer overwrites the field while this
                // one still extracts.
                val contentType = this@ReviewerApplication.contentType
                // Worked example: a file named issue.mib with destName 1234 is copied to
                // push_library/1234.tmp and extracted into push_library/1234_issue, and 1234 then
                // serves as the tag and sort key of this push's notification.
                val mibName = File(name).nameWithoutExtension
                // The millisecond clock makes .tmp names, content folders and notification tags
                // differ between pushes. Two files received within the same millisecond would
                // share all three.
                val destName = System.currentTimeMillis().toString()
                val destinationMibFile = File(mibLibraryDirectory, destName + ".tmp")
                val destinationDir = File(mibLibraryDirectory, destName + "_" + mibName)
                // The title is formatted once from mibName and reused by this push's progress,
                // failure and success notifications.
                val notificationTitle = getString(R.string.notification_issue_title, mibName)
                // copyTo without overwrite throws if the .tmp already exists, and it creates
                // missing parent folders, including the library folder on first use. The copy runs
                // before any gate check, so a rejected push still writes the file once before the
                // final else deletes it.
                mibFile.copyTo(destinationMibFile)
                // This is the same gate as the transfer-complete callback. Listeners get the start
                // event with the folder the content will go into, which this code has not created
                // yet.
                if (!ReviewerPreferences.getPushStateLogOut() && !checkUserLogin() && AppPreferences.isPushAllowed && isPushAllowed()) {
                    issuePushListeners.forEach { listener ->
                        listener.onIssueExtractionStarted(
                            name,
                            destinationDir
                        )
                    }
                }
                // The gate is evaluated again after the copy. When it fails, no extraction is
                // started, no listener is called and the copy is removed.
                if (!ReviewerPreferences.getPushStateLogOut() && !checkUserLogin() && AppPreferences.isPushAllowed && isPushAllowed()) {
                    // A transfer without the alvavex_file_type header leaves contentType null, and
                    // the file goes to the plain extractMib branch at the end.
                    if (contentType != null) {
                        // PDF pushes use extractPDF, whose Observable never emits a value, so the
                        // progress handler below does not run for this type. The notification
                        // appears only when the push succeeds or fails.
                        if (contentType == CONTENT_TYPE_PDF) {
                            // sample passes on at most the latest progress value in each 500 ms
                            // window. subscribeOn moves the extraction to the io scheduler, and
                            // observeOn brings progress, error and completion back to the main
                            // thread, where listeners and notifications are handled.
                            extractPDF(destinationMibFile, destName, mibName)
                                .sample(500, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Action1 {
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssueExtractionProgress(
                                            name,
                                            destinationDir,
                                            it.first,
                                            it.second
                                        )
                                    }
                                    // A new builder is made for each event. Posting with the same
                                    // destName tag and EXTRACTION_NOTIFICATION_ID replaces this
                                    // push's earlier notification instead of adding one, while
                                    // other pushes keep theirs because their tags differ.
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setSortKey(destName)
                                        setContentTitle(notificationTitle)
                                        // The percentage is done over total times 100, computed in
                                        // floats; for example, 30 of 120 gives 25.0. A total of 0
                                        // gives NaN or Infinity rather than throwing, because the
                                        // division is done on floats.
                                        setContentText(
                                            getString(
                                                R.string.notification_extracting_issue,
                                                ((it.first.toFloat() / it.second) * 100)
                                            )
                                        )
                                        // setProgress takes the maximum first and the current
                                        // value second, so the pair's fields go in reverse order;
                                        // false selects a determinate bar.
                                        setProgress(it.second, it.first, false)
                                    }
                                    // The channel is ensured before each post, because from
                                    // Android 8.0 on a notification posted to a channel that does
                                    // not exist is not shown.
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                }, Action1 { e ->
                                    FileUtils.deleteQuietly(destinationMibFile)
                                    // Together with the .tmp delete above, this removes anything
                                    // partly extracted, so a failed push leaves no files in the
                                    // library.
                                    FileUtils.deleteQuietly(destinationDir)
                                    // The failure notification has no progress bar, cancels itself
                                    // when tapped, and opens MainActivity rather than the content.
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setSortKey(destName)
                                        setContentTitle(notificationTitle)
                                        setContentText(getString(R.string.notification_extraction_failed))
                                        setAutoCancel(true)
                                        // FLAG_IMMUTABLE exists only from Android 6.0 (API 23),
                                        // hence the M check. Older versions get
                                        // FLAG_CANCEL_CURRENT, which drops any matching
                                        // PendingIntent and builds a new one with the current
                                        // extras.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    Intent(
                                                        this@ReviewerApplication,
                                                        MainActivity::class.java
                                                    ),
                                                    PendingIntent.FLAG_IMMUTABLE
                                                )
                                            )
                                        } else {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    Intent(
                                                        this@ReviewerApplication,
                                                        MainActivity::class.java
                                                    ),
                                                    PendingIntent.FLAG_CANCEL_CURRENT
                                                )
                                            )
                                        }
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                    // Listeners receive the failure with the same name and folder
                                    // they were given when extraction started.
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssueExtractionFailed(
                                            name,
                                            destinationDir
                                        )
                                    }
                                }, Action0 {
                                    FileUtils.deleteQuietly(destinationMibFile)
                                    // onIssuePushed is the last listener event of a successful
                                    // push. Its folder then holds PDFContentUnziper's output plus
                                    // the data file and content_type.txt.
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssuePushed(
                                            name,
                                            destinationDir
                                        )
                                    }
                                    // A successful push posts an auto-cancelling notification.
                                    // Tapping it opens the content through createOpenContentIntent
                                    // with the folder path ending in a slash, the name, 0 and the
                                    // type "pdf".
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setContentTitle(notificationTitle)
                                        setSortKey(destName)
                                        setContentText(getString(R.string.notification_extraction_succeeded))
                                        setAutoCancel(true)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    createOpenContentIntent(
                                                        this@ReviewerApplication,
                                                        destinationDir.path + "/",
                                                        mibName,
                                                        0,
                                                        "pdf"
                                                    ),
                                                    PendingIntent.FLAG_IMMUTABLE
                                                )
                                            )
                                        } else {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    createOpenContentIntent(
                                                        this@ReviewerApplication,
                                                        destinationDir.path + "/",
                                                        mibName,
                                                        0,
                                                        "pdf"
                                                    ),
                                                    PendingIntent.FLAG_CANCEL_CURRENT
                                                )
                                            )
                                        }
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                })
                        } else if (contentType == CONTENT_TYPE_VIDEO) {
                            // Video pushes are not unpacked: extractVideo only moves the received
                            // file into the content folder as data, so, as with PDFs, no progress
                            // values reach the handler below.
                            extractVideo(destinationMibFile, destName, mibName)
                                .sample(500, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Action1 {
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssueExtractionProgress(
                                            name,
                                            destinationDir,
                                            it.first,
                                            it.second
                                        )
                                    }
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setSortKey(destName)
                                        setContentTitle(notificationTitle)
                                        setContentText(
                                            getString(
                                                R.string.notification_extracting_issue,
                                                ((it.first.toFloat() / it.second) * 100)
                                            )
                                        )
                                        setProgress(it.second, it.first, false)
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                }, Action1 { e ->
                                    FileUtils.deleteQuietly(destinationMibFile)
                                    // Failure removes the .tmp and the content folder, including
                                    // any data file already copied into it.
                                    FileUtils.deleteQuietly(destinationDir)
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setSortKey(destName)
                                        setContentTitle(notificationTitle)
                                        setContentText(getString(R.string.notification_extraction_failed))
                                        setAutoCancel(true)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    Intent(
                                                        this@ReviewerApplication,
                                                        MainActivity::class.java
                                                    ),
                                                    PendingIntent.FLAG_IMMUTABLE
                                                )
                                            )
                                        } else {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    Intent(
                                                        this@ReviewerApplication,
                                                        MainActivity::class.java
                                                    ),
                                                    PendingIntent.FLAG_CANCEL_CURRENT
                                                )
                                            )
                                        }
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssueExtractionFailed(
                                            name,
                                            destinationDir
                                        )
                                    }
                                }, Action0 {
                                    FileUtils.deleteQuietly(destinationMibFile)
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssuePushed(
                                            name,
                                            destinationDir
                                        )
                                    }
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setContentTitle(notificationTitle)
                                        setSortKey(destName)
                                        setContentText(getString(R.string.notification_extraction_succeeded))
                                        setAutoCancel(true)
                                        // Tapping the success notification opens MediaActivity
                                        // directly, pointed at the data file inside the content
                                        // folder.
                                        val intent = Intent(applicationContext, MediaActivity::class.java)
                                        intent.putExtras(MediaActivity.createBundle(destinationDir.path + "/data"))
                                        // the data tells this push's PendingIntent from an earlier push's
                                        intent.data = Uri.fromFile(File(destinationDir, "data"))
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    intent,
                                                    PendingIntent.FLAG_IMMUTABLE
                                                )
                                            )
                                        } else {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    intent,
                                                    PendingIntent.FLAG_CANCEL_CURRENT
                                                )
                                            )
                                        }
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                })
                        } else {
                            // For zip and grid types, the content folder is created and tagged
                            // before extraction starts. Its path is built the same way as
                            // destinationDir, so extractMib writes into the folder that already
                            // holds content_type.txt.
                            if (contentType == CONTENT_TYPE_ZIP) {
                                val contentPathCacheDir =
                                    File(mibLibraryDirectory.path + File.separator + destName + "_" + mibName)
                                contentPathCacheDir.mkdirs()
                                // "html" marks zip content and "grid" marks grid documents. Any
                                // other typed value reaching this branch writes no tag file.
                                saveContentType(contentPathCacheDir.path, "html")
                            } else if (contentType == CONTENT_TYPE_GRID) {
                                val contentPathCacheDir =
                                    File(mibLibraryDirectory.path + File.separator + destName + "_" + mibName)
                                contentPathCacheDir.mkdirs()
                                saveContentType(contentPathCacheDir.path, "grid")
                            }
                            // Progress pairs from extractMib are throttled by sample to at most
                            // one per 500 ms window, so this push's notification is rebuilt at
                            // most about twice a second.
                            extractMib(applicationContext, destinationMibFile, destinationDir)
                                .sample(500, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Action1 {
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssueExtractionProgress(
                                            name,
                                            destinationDir,
                                            it.first,
                                            it.second
                                        )
                                    }
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setSortKey(destName)
                                        setContentTitle(notificationTitle)
                                        setContentText(
                                            getString(
                                                R.string.notification_extracting_issue,
                                                ((it.first.toFloat() / it.second) * 100)
                                            )
                                        )
                                        setProgress(it.second, it.first, false)
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                }, Action1 { e ->
                                    FileUtils.deleteQuietly(destinationMibFile)
                                    // Deleting destinationDir also removes the content_type.txt
                                    // written before extraction for zip and grid pushes.
                                    FileUtils.deleteQuietly(destinationDir)
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setSortKey(destName)
                                        setContentTitle(notificationTitle)
                                        setContentText(getString(R.string.notification_extraction_failed))
                                        setAutoCancel(true)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    Intent(
                                                        this@ReviewerApplication,
                                                        MainActivity::class.java
                                                    ),
                                                    PendingIntent.FLAG_IMMUTABLE
                                                )
                                            )
                                        } else {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    Intent(
                                                        this@ReviewerApplication,
                                                        MainActivity::class.java
                                                    ),
                                                    PendingIntent.FLAG_CANCEL_CURRENT
                                                )
                                            )
                                        }
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                    // This branch logs the exception with its stack trace before
                                    // telling listeners of the failure.
                                    Log.e(TAG, "Unable to extract mib: $e", e)
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssueExtractionFailed(
                                            name,
                                            destinationDir
                                        )
                                    }
                                }, Action0 {
                                    FileUtils.deleteQuietly(destinationMibFile)
                                    issuePushListeners.forEach { listener ->
                                        listener.onIssuePushed(
                                            name,
                                            destinationDir
                                        )
                                    }
                                    val notification = NotificationCompat.Builder(this, notificationChannelId)
                                    notification.apply {
                                        setSmallIcon(R.drawable.notification)
                                        setColor(
                                            ResourcesCompat.getColor(
                                                resources,
                                                R.color.primary,
                                                theme
                                            )
                                        )
                                        setContentTitle(notificationTitle)
                                        setSortKey(destName)
                                        setContentText(getString(R.string.notification_extraction_succeeded))
                                        setAutoCancel(true)
                                        // The opening intent follows this push's contentType:
                                        // "html" for zip, "grid" for grid documents, otherwise
                                        // the issue intent.
                                        if (contentType!! == CONTENT_TYPE_ZIP) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                setContentIntent(
                                                    PendingIntent.getActivity(
                                                        this@ReviewerApplication,
                                                        0,
                                                        createOpenContentIntent(
                                                            this@ReviewerApplication,
                                                            destinationDir.path + "/",
                                                            mibName,
                                                            0,
                                                            "html"
                                                        ),
                                                        PendingIntent.FLAG_IMMUTABLE
                                                    )
                                                )
                                            } else {
                                                setContentIntent(
                                                    PendingIntent.getActivity(
                                                        this@ReviewerApplication,
                                                        0,
                                                        createOpenContentIntent(
                                                            this@ReviewerApplication,
                                                            destinationDir.path + "/",
                                                            mibName,
                                                            0,
                                                            "html"
                                                        ),
                                                        PendingIntent.FLAG_CANCEL_CURRENT
                                                    )
                                                )
                                            }
                                        } else if (contentType!! == CONTENT_TYPE_GRID) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                setContentIntent(
                                                    PendingIntent.getActivity(
                                                        this@ReviewerApplication,
                                                        0,
                                                        createOpenContentIntent(
                                                            this@ReviewerApplication,
                                                            destinationDir.path + "/",
                                                            mibName,
                                                            0,
                                                            "grid"
                                                        ),
                                                        PendingIntent.FLAG_IMMUTABLE
                                                    )
                                                )
                                            } else {
                                                setContentIntent(
                                                    PendingIntent.getActivity(
                                                        this@ReviewerApplication,
                                                        0,
                                                        createOpenContentIntent(
                                                            this@ReviewerApplication,
                                                            destinationDir.path + "/",
                                                            mibName,
                                                            0,
                                                            "grid"
                                                        ),
                                                        PendingIntent.FLAG_CANCEL_CURRENT
                                                    )
                                                )
                                            }
                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // Any typed push other than zip or grid opens through
                                            // createOpenIssueIntent, which gets the absolute
                                            // folder path with no trailing slash.
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    createOpenIssueIntent(
                                                        this@ReviewerApplication,
                                                        destinationDir.absolutePath
                                                    ),
                                                    PendingIntent.FLAG_IMMUTABLE
                                                )
                                            )
                                        } else {
                                            setContentIntent(
                                                PendingIntent.getActivity(
                                                    this@ReviewerApplication,
                                                    0,
                                                    createOpenIssueIntent(
                                                        this@ReviewerApplication,
                                                        destinationDir.absolutePath
                                                    ),
                                                    PendingIntent.FLAG_CANCEL_CURRENT
                                                )
                                            )
                                        }
                                    }
                                    notificationChannelCheck(notificationManager)
                                    notificationManager.notify(
                                        destName,
                                        EXTRACTION_NOTIFICATION_ID,
                                        notification.build()
                                    )
                                })
                        }
                    } else {
                        // Untyped pushes write no content_type.txt and always open through
                        // createOpenIssueIntent on success. Otherwise the flow matches the typed
                        // extractMib branch.
                        extractMib(applicationContext, destinationMibFile, destinationDir)
                            .sample(500, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Action1 {
                                issuePushListeners.forEach { listener ->
                                    listener.onIssueExtractionProgress(
                                        name,
                                        destinationDir,
                                        it.first,
                                        it.second
                                    )
                                }
                                val notification = NotificationCompat.Builder(this, notificationChannelId)
                                notification.apply {
                                    setSmallIcon(R.drawable.notification)
                                    setColor(
                                        ResourcesCompat.getColor(
                                            resources,
                                            R.color.primary,
                                            theme
                                        )
                                    )
                                    setSortKey(destName)
                                    setContentTitle(notificationTitle)
                                    setContentText(
                                        getString(
                                            R.string.notification_extracting_issue,
                                            ((it.first.toFloat() / it.second) * 100)
                                        )
                                    )
                                    setProgress(it.second, it.first, false)
                                }
                                notificationChannelCheck(notificationManager)
                                notificationManager.notify(
                                    destName,
                                    EXTRACTION_NOTIFICATION_ID,
                                    notification.build()
                                )
                            }, Action1 { e ->
                                FileUtils.deleteQuietly(destinationMibFile)
                                FileUtils.deleteQuietly(destinationDir)
                                val notification = NotificationCompat.Builder(this, notificationChannelId)
                                notification.apply {
                                    setSmallIcon(R.drawable.notification)
                                    setColor(
                                        ResourcesCompat.getColor(
                                            resources,
                                            R.color.primary,
                                            theme
                                        )
                                    )
                                    setSortKey(destName)
                                    setContentTitle(notificationTitle)
                                    setContentText(getString(R.string.notification_extraction_failed))
                                    setAutoCancel(true)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        setContentIntent(
                                            PendingIntent.getActivity(
                                                this@ReviewerApplication,
                                                0,
                                                Intent(
                                                    this@ReviewerApplication,
                                                    MainActivity::class.java
                                                ),
                                                PendingIntent.FLAG_IMMUTABLE
                                            )
                                        )
                                    } else {
                                        setContentIntent(
                                            PendingIntent.getActivity(
                                                this@ReviewerApplication,
                                                0,
                                                Intent(
                                                    this@ReviewerApplication,
                                                    MainActivity::class.java
                                                ),
                                                PendingIntent.FLAG_CANCEL_CURRENT
                                            )
                                        )
                                    }
                                }
                                notificationChannelCheck(notificationManager)
                                notificationManager.notify(
                                    destName,
                                    EXTRACTION_NOTIFICATION_ID,
                                    notification.build()
                                )
                                Log.e(TAG, "Unable to extract mib: $e", e)
                                issuePushListeners.forEach { listener ->
                                    listener.onIssueExtractionFailed(
                                        name,
                                        destinationDir
                                    )
                                }
                            }, Action0 {
                                FileUtils.deleteQuietly(destinationMibFile)
                                issuePushListeners.forEach { listener ->
                                    listener.onIssuePushed(
                                        name,
                                        destinationDir
                                    )
                                }
                                val notification = NotificationCompat.Builder(this, notificationChannelId)
                                notification.apply {
                                    setSmallIcon(R.drawable.notification)
                                    setColor(
                                        ResourcesCompat.getColor(
                                            resources,
                                            R.color.primary,
                                            theme
                                        )
                                    )
                                    setContentTitle(notificationTitle)
                                    setSortKey(destName)
                                    setContentText(getString(R.string.notification_extraction_succeeded))
                                    setAutoCancel(true)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        setContentIntent(
                                            PendingIntent.getActivity(
                                                this@ReviewerApplication,
                                                0,
                                                createOpenIssueIntent(
                                                    this@ReviewerApplication,
                                                    destinationDir.absolutePath
                                                ),
                                                PendingIntent.FLAG_IMMUTABLE
                                            )
                                        )
                                    } else {
                                        setContentIntent(
                                            PendingIntent.getActivity(
                                                this@ReviewerApplication,
                                                0,
                                                createOpenIssueIntent(
                                                    this@ReviewerApplication,
                                                    destinationDir.absolutePath
                                                ),
                                                PendingIntent.FLAG_CANCEL_CURRENT
                                            )
                                        )
                                    }
                                }
                                notificationChannelCheck(notificationManager)
                                notificationManager.notify(
                                    destName,
                                    EXTRACTION_NOTIFICATION_ID,
                                    notification.build()
                                )
                            })
                    }
                } else {
                    // If the state changes between the two gates, listeners can receive an
                    // extraction-start event and then no later event for this push.
                    FileUtils.deleteQuietly(destinationMibFile)
                }
            })
    }

    /**
     * Fetched from the system on every access rather than cached; each notification event reads it
     * for the channel check and again for the post.
     */
    internal val notificationManager: NotificationManager
        get() = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Reports the stored clear-mib count and the session as a "frequency" AppEvent, passing the
     * current activity.
     */
    private fun getFrequency() {
        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        AppEventAsyncTask(getActivity(), applicationContext).execute(
            AppEvent(0, mLoginPreferences?.getSessionToken(), "frequency", AppPreferences.clearMibCount)
        )
    }

    /**
     * Shows an indefinite login snackbar on the content view of the current activity, keeps it in
     * the shared companion field, and turns a tap on its action into the login dialog.
     * showSkipWithDialog 1 opens the dialog with skipping enabled; any other value, such as 2,
     * opens it with skipping disabled. Its one caller in this class passes the current activity,
     * so the snackbar and the dialog land on the same screen.
     */
    private fun showLoginSnackBar(showSkipWithDialog: Int, activity: Activity) {
        snackbar =
            Snackbar.make(getActivity()!!.findViewById<android.view.View>(android.R.id.content)!!, getString(R.string.login_snackbar_message), Snackbar.LENGTH_INDEFINITE)
        val snackBarView = snackbar!!.view
        // The snackbar view's layout params are replaced with full width, wrapped height and
        // bottom gravity, so it spans the bottom edge of the screen.
        val params =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM
        snackBarView.layoutParams = params
        snackbar!!.setAction(getString(R.string.login_snackbar_button)) {
            if (showSkipWithDialog == 1) {
                openLoginDialog(enableSkip = 1, activity = activity)
                // Dismissing and clearing the shared field lets checkLoginSnackBar treat the next
                // push with no session as a fresh prompt rather than an escalation.
                snackbar!!.dismiss()
                snackbar = null
            } else {
                openLoginDialog(enableSkip = 0, activity = activity)
                snackbar!!.dismiss()
                snackbar = null
            }
        }
        snackbar!!.show()
    }

    /**
     * True exactly when the stored push count is one less than the stored frequency and the
     * LoginPreferences role check returns true. With a frequency of 5, only a push count of 4
     * returns true. The !! throws if this runs before onCreate has created the login preferences.
     */
    fun checkFrequencyToShowAd(): Boolean {
        val frequency = AppPreferences.frequency - 1
        if (AppPreferences.pushes == frequency && mLoginPreferences?.isNotAlvaVexUser()!!) {
            return true
        }
        return false
    }

    /**
     * Escalates the login prompt. If a snackbar from an earlier call is still held, it is
     * dismissed and the login dialog opens on the given activity instead. Otherwise a snackbar is
     * shown, but only when neither a login dialog nor a login alert dialog is attached. So the
     * first push with no session shows the snackbar, and a second push while it is up opens the
     * dialog.
     */
    fun checkLoginSnackBar(showSkipWithDialog: Int, activity: Activity) {
        if (snackbar != null) {
            snackbar!!.dismiss()
            if (showSkipWithDialog == 1) {
                snackbar = null
                openLoginDialog(enableSkip = 1, activity = activity)
            } else {
                snackbar = null
                openLoginDialog(enableSkip = 0, activity = activity)
            }
        } else if (!RemoveLoginDialog.checkDialogExists((getActivity() as FragmentActivity).supportFragmentManager) &&
                !RemoveLoginAlertDialog.checkDialogExists((getActivity() as FragmentActivity).supportFragmentManager)
        ) {
            showLoginSnackBar(showSkipWithDialog, activity = getActivity() as FragmentActivity)
        }
    }

    /**
     * Finishes at most one reader per call, and a MibReaderActivity instance is chosen over a
     * ContentReaderActivity one. Exceptions from finish are caught so they do not propagate into
     * the push callback that called this.
     */
    fun closeMibReaderActivity() {
        if(MibReaderActivity.getInstance() != null) {
            try {
                MibReaderActivity.getInstance()!!.finish()
            } catch (e: Exception) {
            }
        } else if(ContentReaderActivity.getInstance() != null){
            try {
                ContentReaderActivity.getInstance()!!.finish()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Creates the demo folder under the app's external downloads folder on any access where it is
     * missing, and returns it.
     */
    val demoMibDirectory: File
        get() {
            val demoMibLibraryDir = File(
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "demo"
            )
            if (!demoMibLibraryDir.isDirectory) {
                demoMibLibraryDir.mkdirs()
            }
            return demoMibLibraryDir
        }
    /**
     * Lists the demo asset folder and returns each entry prefixed with "demo/", so x.mib becomes
     * demo/x.mib, ordered by AssetMibComparator. An IOException from the asset manager gives an
     * empty list.
     */
    val demoMibsFromAssets: List<String>
        get() = try {
            val mibAssets = assets.list("demo") as Array<String>
            val mibAssetPaths: MutableList<String> = ArrayList(mibAssets.size)
            for (mibAsset in mibAssets) {
                mibAssetPaths.add("demo" + File.separator + mibAsset)
            }
            Collections.sort(mibAssetPaths, AssetMibComparator(resources))
            mibAssetPaths
        } catch (e: IOException) {
            Log.e(TAG, "Unable to get demo mibs: $e", e)
            emptyList()
        }

    /**
     * Resets the daily push count once the stored end of day has passed. The first call stores
     * today's 23:59:59.999 in local time. A later call past that moment saves push state 0 and
     * clears the date, and the call after that stores the new day's end. For example, a call at
     * 10:00 stores tonight's end, a call at 09:00 the next day resets the count, and the following
     * call stores that evening's end.
     */
    fun initializePushes() {
        val calendar: Calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        val endTime = calendar.time
        val currentTime = Calendar.getInstance().time
        // 0 means no end of day is stored, either because this is the first use or because a reset
        // has just happened.
        if (AppPreferences.date == 0L) {
            AppPreferences.date = endTime.time
        }
        if (currentTime.time > AppPreferences.date) {
            ReviewerPreferences.savePushState(0)
            AppPreferences.date = 0L
        }
    }

    /**
     * For a "user" role, pushes are allowed only while today's push state is below the stored mib
     * count, which counts as 0 when the login preferences are missing. With a count of 3, states 0
     * to 2 pass and 3 is refused. Any other role, including a missing one, is always allowed.
     */
    fun isPushAllowed(): Boolean {
        if (isNotAlvaVexUser() && ReviewerPreferences.getPushState() < (mLoginPreferences?.getMibCount() ?: 0)) {
            return true
        }
        return !isNotAlvaVexUser()
    }

    /**
     * Starts a thread that only reads AppPreferences.frequencyToShowVideoAd and discards the
     * value, so any effect comes from that property's getter, run off the main thread.
     */
    fun loadInterstitialAd() {
        object : Thread() {
            override fun run() {
                AppPreferences.frequencyToShowVideoAd
            }
        }.start()
    }

    override fun onCreate() {
        super.onCreate()
        // FirebaseInitProvider does this first on a device; hosts that run no providers need it here
        FirebaseApp.initializeApp(this)
        // Crash reporting starts at once only if consent is stored under allow_data_collection in
        // the default shared preferences. Otherwise the one-shot lifecycle callback asks on the
        // first activity created.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("allow_data_collection", false)
        ) {
            Bugsnag.start(applicationContext)
        } else {
            registerActivityLifecycleCallbacks(userDataCollectionConsentActivityLifecycleCallback)
        }

        // upgrade runs before the preference objects are set up. LoginPreferences must exist
        // before any push callback, because the login and role checks read it and treat a missing
        // instance as no session.
        upgrade()
        ReviewerPreferences.getInstance(applicationContext)
        mLoginPreferences = LoginPreferences(applicationContext)
        MobileAds.initialize(applicationContext)
        // Universal Image Loader needs one init with a configuration before its first use; the
        // default configuration is applied here.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(applicationContext))

        // The push callbacks and initializePushes read AppPreferences' date, push flag, frequency
        // and counts, so it is set up here before any push can arrive.
        AppPreferences.init(applicationContext)
        registerPushNotificationToken()
        // GcmManager.instance is registered to receive lifecycle events for every activity of the
        // process.
        registerActivityLifecycleCallbacks(GcmManager.instance)
    }

    /**
     * Adds an alert dialog fragment under a fixed tag to the given activity, with type in its TYPE
     * argument. commitAllowingStateLoss lets this run after the activity has saved its state, as a
     * push callback may, but the dialog is lost if that state is later restored.
     */
    fun openAlertDialog(type: Int, activity: Activity) {
        val ft = (activity as FragmentActivity).supportFragmentManager.beginTransaction()
        val alertPopup: AlvaVexAlertDialog = AlvaVexAlertDialog()
        val args = Bundle()
        args.putInt("TYPE", type)
        alertPopup.arguments = args
        ft.add(alertPopup, "alvaVexAlertDialog")
        ft.commitAllowingStateLoss()
    }

    /**
     * Opens dialog of Login
     */
    fun openLoginDialog(enableSkip: Int, activity: Activity) {
        // Uses the same transaction pattern as openAlertDialog. enableSkip goes into the arguments
        // under the mEnableSkip key, and the dialog is added under its own fixed tag.
        val ft = (activity as FragmentActivity).supportFragmentManager.beginTransaction()
        val loginDialog: AlvaVexLoginReviewerDialog = AlvaVexLoginReviewerDialog()
        val args = Bundle()
        args.putInt(ENABLESKIP, enableSkip)
        loginDialog.arguments = args
        ft.add(loginDialog, "alvaVexLoginReviewerDialog")
        ft.commitAllowingStateLoss()
    }

    /**
     * Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, because
     * there is no calling task to join.
     */
    fun openMainActivity() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Saves content type in mib
     */
    fun saveContentType(storagePath: String, type: String) {
        // Writes type into content_type.txt in storagePath, replacing earlier contents because
        // append is false, as UTF-8 bytes from toByteArray. The folder must already exist or the
        // stream constructor throws; every caller in this class runs mkdirs first.
        val contentTypeFile = File(storagePath, "content_type.txt")
        val outputStream = FileOutputStream(contentTypeFile, false)
        try {
            outputStream.write(type.toByteArray())
        } finally {
            // The stream is closed in finally, so a failed write still releases the file handle
            // before the exception propagates.
            outputStream.close()
        }
    }

    /**
     * Records 134 as the stored reviewer_version and clears demo files when coming from an older
     * stored value. The cases: 134 returns at once. 0, meaning nothing is stored, writes 134 and
     * then, since 0 is below DESIGND_RELEASE (61), deletes every demo entry. 50 deletes the demos
     * and writes 134. 100 only writes 134.
     */
    internal fun upgrade() {
        val prefs = this.getSharedPreferences(UPGRADE_PREFS_FILE, Context.MODE_PRIVATE)
        val oldVersion = prefs.getInt(VERSION_KEY, 0)
        if (oldVersion == 0) {
            prefs.edit().putInt(VERSION_KEY, 134).apply()
        } else if (oldVersion == 134) {
            return
        }
        // clear ALL demos
        if (oldVersion < DESIGND_RELEASE) {
            // listFiles returns null when the folder cannot be listed, and in that case nothing is
            // deleted.
            val mibs = demoMibDirectory.listFiles()
            if (mibs != null) {
                for (mib in mibs) {
                    Log.d(TAG, "Deleting $mib")
                    FileUtils.deleteQuietly(mib)
                }
            }
        }
        prefs.edit().putInt(VERSION_KEY, 134).apply()
    }

    /**
     * True when no session token is stored, meaning the reviewer is not logged in; it is also true
     * before onCreate creates the login preferences.
     */
    fun checkUserLogin(): Boolean {
        return mLoginPreferences?.getSessionToken() == null
    }

    /**
     * Returns a cold Observable. On subscription it unpacks the PDF payload into the content
     * folder, moves the received file there as data, tags the folder "pdf", and completes without
     * emitting progress. The work runs on the subscribing scheduler, which is io in the receive
     * callback, and an exception thrown inside the block reaches the error callback through RxJava
     * 1's subscribe.
     */
    fun extractPDF(mibFile: File, destName: String, mibName: String): Observable<Pair<Int, Int>> {
        return Observable.create { subscriber: Subscriber<in Pair<Int, Int>> ->
            if (Build.VERSION.SDK_INT >= 21) {
                val contentPathCacheDir =
                    File(mibLibraryDirectory.path + File.separator + destName + "_" + mibName)
                contentPathCacheDir.mkdirs()
                // unZipPDF runs synchronously, so the rename below only happens after unpacking
                // has finished reading the .tmp file.
                val unziper = PDFContentUnziper(mibFile.path, this)
                unziper.unZipPDF(contentPathCacheDir.path)
                val data = File(mibLibraryDirectory, "$destName.data")
                // Renaming moves the .tmp file away, so the later deleteQuietly on the .tmp path
                // in the completion callback finds nothing. The payload ends up only as "data"
                // inside the content directory once the copy below is done and the push's own
                // top-level "<ts>.data" is removed.
                mibFile.renameTo(data)
                // The result of renameTo is not checked. If the move fails, copyFile finds no
                // .data file and throws, and the push takes the error path.
                FileUtils.copyFile(data, File(contentPathCacheDir, "data"))
                FileUtils.deleteQuietly(data)
                saveContentType(contentPathCacheDir.path, "pdf")
                subscriber.onCompleted()
            }
        }
    }

    /**
     * Makes the same file moves as extractPDF, without unpacking and on every API level: the
     * received file becomes data in the content folder, the folder is tagged "video", and the
     * Observable completes with no progress values.
     */
    fun extractVideo(
        mibFile: File,
        destName: String,
        mibName: String
    ): Observable<Pair<Int, Int>> {
        return Observable.create { subscriber: Subscriber<in Pair<Int, Int>> ->
            val contentPathCacheDir =
                File(mibLibraryDirectory.path + File.separator + destName + "_" + mibName)
            contentPathCacheDir.mkdirs()
            val data = File(mibLibraryDirectory, "$destName.data")
            mibFile.renameTo(data)
            FileUtils.copyFile(data, File(contentPathCacheDir, "data"))
            FileUtils.deleteQuietly(data)
            saveContentType(contentPathCacheDir.path, "video")
            subscriber.onCompleted()
        }
    }

    /**
     * Returns the activity last given to setActivity; nothing in this class resets it to null.
     */
    fun getActivity(): Activity? {
        return mActivity
    }

    fun setActivity(activity: Activity) {
        mActivity = activity
    }

    /**
     * Returns everything after the first dot, so a.b.pdf gives b.pdf and /x.y/file gives y/file. A
     * path with no dot finds index -1 and returns the whole string, and a null path gives null.
     */
    fun getFileExtension(filepath: String?): String? {
        if (null != filepath) {
            val index = filepath.indexOf(".")
            return filepath.substring(index + 1)
        }
        return null
    }

    /**
     * True only when the stored role is exactly "user". A null role or missing login preferences
     * compares false, so such accounts take the unrestricted path in isPushAllowed.
     */
    fun isNotAlvaVexUser(): Boolean {
        return mLoginPreferences?.getUserRole().equals("user")
    }

    /**
     * Registered in onCreate only when no consent is stored. On the first activity creation it
     * unregisters itself, asks that activity for consent once per process, and starts Bugsnag only
     * on a true answer; the answer is not stored here.
     */
    private val userDataCollectionConsentActivityLifecycleCallback by lazy {
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Unregistering before asking stops later activity creations from sending a second
                // request while the first one is still pending.
                this@ReviewerApplication.unregisterActivityLifecycleCallbacks(this)
                activity.getUserConsentForDataCollection()
                    .subscribe({ consent ->
                        Log.d(TAG, "getUserConsentForDataCollection $consent")
                        if (consent) {
                            Bugsnag.start(applicationContext)
                        }
                    }, { e ->
                        Log.e(TAG, "Unable to get data collection consent $e", e)
                    })
            }

            /**
             * The remaining callbacks are required by the interface and do nothing.
             */
            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit

        }
    }

    companion object {
        private const val TAG = "ReviewerApplication"
        /**
         * The preferences file and key that upgrade uses to remember the last migrated version.
         */
        private const val UPGRADE_PREFS_FILE = "reviewer_update_prefs"
        private const val VERSION_KEY = "reviewer_version"
        internal const val LOGIN_BASE_URL = "https://tracking.reviewer.example/v1/"
        /**
         * Kept in the companion, so one snackbar is shared across the process. A non-null value
         * means a login snackbar is showing, which checkLoginSnackBar uses to open the dialog
         * instead.
         */
        private var snackbar: Snackbar? = null
        private const val ENABLESKIP = "mEnableSkip"
        /**
         * These are compared with the file-type header captured when a transfer starts. Any other
         * non-null value goes to the typed extractMib branch and gets no tag file.
         */
        const val CONTENT_TYPE_PDF = "application/pdf"
        const val CONTENT_TYPE_VIDEO = "video/mp4"
        const val CONTENT_TYPE_ZIP = "application/zip"
        const val CONTENT_TYPE_GRID = "application/vnd.mag.grid.document"
        /**
         * Stored versions below this value have their demo files cleared by upgrade.
         */
        private const val DESIGND_RELEASE = 61
        /**
         * One id is used for all extraction notifications; the destName tag keeps each push's
         * notification separate.
         */
        internal const val EXTRACTION_NOTIFICATION_ID = 1
    }

    /**
     * The channel id used by every notification builder in this class and created by
     * notificationChannelCheck.
     */
    internal val notificationChannelId = "Reviewer_Channel"

    /**
     * On Android 8.0 and later, creates the high-importance channel with vibration enabled; before
     * that it does nothing. It runs before every post, and calling it again with an existing id
     * does not reapply these vibration settings to the channel.
     */
    internal fun notificationChannelCheck(notificationManager: NotificationManager) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(notificationChannelId, "Notification", NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(0)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
