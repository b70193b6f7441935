package com.alvavex.designd.reviewer

import com.alvavex.designd.library.adapter.LocalIssueAdapter
import com.alvavex.designd.library.view.LibraryView
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.designd.reviewer.util.AlvaVexAlertDialog
import com.alvavex.designd.reviewer.util.AlvaVexLoginReviewerDialog
import com.alvavex.designd.reviewer.util.ForceUpgradeDialog
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.reviewer.fragment.LocalIssuesFragment
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushFlowTest {
    private val app get() = AppHost.app

    @Before
    fun prepare() = AppHost.prepare()

    @After
    fun stop() = AppHost.stop()

    /**
     * Builds a one-entry zip in memory; the use block closes the ZipOutputStream before
     * toByteArray runs, which writes the archive's central directory, so the bytes form a complete
     * zip.
     */
    private fun zipOf(name: String, text: String) = java.io.ByteArrayOutputStream().also { out ->
        java.util.zip.ZipOutputStream(out).use { it.putNextEntry(java.util.zip.ZipEntry(name)); it.write(text.toByteArray()) }
    }.toByteArray()

    @Test
    fun pushesEndAsExtractedRowsByTypeAndOpen() {
        AppHost.signIn("admin")
        val activity = AppHost.start()
        // The content container holds LocalIssuesFragment right after start, and it is found
        // through the platform fragmentManager, not supportFragmentManager; the cast fails if
        // another fragment is shown.
        val fragment = activity.fragmentManager.findFragmentById(R.id.content) as LocalIssuesFragment
        val rows = fragment.view!!.findViewById<LibraryView>(R.id.library_view)!!.adapter as LocalIssueAdapter
        // Each entry pairs the file name, its bytes and the alvavex_file_type header (null for the
        // .mib, which is sent with no header) with the reader activity the push is expected to
        // open.
        val pushes = listOf(
            Triple("clip.mp4", ByteArray(64) { it.toByte() }, ReviewerApplication.CONTENT_TYPE_VIDEO) to MediaActivity::class.java,
            Triple("site.zip", zipOf("index.html", "<p>hi</p>"), ReviewerApplication.CONTENT_TYPE_ZIP) to ContentReaderActivity::class.java,
            Triple("arnold.mib", app.assets.open("arnold/arnold.mib").readBytes(), null) to MibReaderActivity::class.java)
        // Drains the intents started during launch so the check inside the loop sees only what the
        // pushes start.
        AppHost.started()

        pushes.forEachIndexed { i, (push, reader) ->
            assertEquals(200, AppHost.push(push.first, push.second, push.third))
            // Pushes run one at a time: after push i the list must hold i + 1 rows and no
            // extraction may be pending. For example, after the second push (i = 1) it must hold 2
            // rows. idleUntil gives up silently after 10 s, so a stuck push fails on the next
            // assert instead.
            AppHost.idleUntil { fragment.extractingIssues.isEmpty() && rows.data.size == i + 1 }
            assertTrue(AppHost.started().any { it.component!!.className == reader.name })
        }

        // Rows keep push order; the type comes from the header for the video and the zip, and the
        // name is the file name without its extension.
        assertEquals(listOf("video", "html", "mib"), rows.data.map { it.type })
        assertEquals(listOf("clip", "site", "arnold"), rows.data.map { it.name })
        val dirs = rows.data.map { File(it.path!!) }
        // A video is stored unextracted as a file named data (all 64 bytes), while the zip and the
        // .mib are unpacked into their directories.
        assertEquals(64L, File(dirs[0], "data").length())
        assertTrue(File(dirs[1], "index.html").exists() && File(dirs[2], "issue.xml").exists())
        // The library directory holds exactly the three issue directories, with no leftover upload
        // or temporary entries.
        assertEquals(dirs.map { it.name }.toSet(), app.mibLibraryDirectory.list()!!.toSet())
        val notifications = shadowOf(app.notificationManager).allNotifications
        // Each of the three pushes leaves one notification.
        assertEquals(3, notifications.size)
        assertTrue(notifications.all { it.channelId == "Reviewer_Channel" })
    }

    @Test
    fun eachVideoNotificationOpensItsOwnVideo() {
        AppHost.signIn("admin")
        AppHost.start()
        listOf("a.mp4", "b.mp4").forEach { assertEquals(200, AppHost.push(it, ByteArray(8), ReviewerApplication.CONTENT_TYPE_VIDEO)) }
        // Re-reads the notifications on each call and keeps only those with a content intent, so
        // the wait below counts finished videos.
        val done = { shadowOf(app.notificationManager).allNotifications.filter { it.contentIntent != null } }
        AppHost.idleUntil { done().size == 2 }
        val paths = done().map { shadowOf(it.contentIntent).savedIntent.getStringExtra("media_path")!! }
        // The media_path's parent directory name ends in "_" plus the pushed name, e.g. "…_a"
        // gives "a"; comparing as a set proves the two notifications point at different videos.
        assertEquals(setOf("a", "b"), paths.map { File(it).parentFile!!.name.substringAfter('_') }.toSet())
    }

    @Test
    fun userPushIsCountedAndReportedToTracking() {
        // Starts local tracking and sign-in servers; both are stopped in finally so a failing
        // assert does not leave them running for later tests.
        val tracking = standin.TrackingStandIn.startBoth(30)
        try {
            AppHost.signIn("user", mibCount = 5)
            val fragment = AppHost.start().fragmentManager.findFragmentById(R.id.content) as LocalIssuesFragment
            assertEquals(200, AppHost.push("clip.mp4", ByteArray(8), ReviewerApplication.CONTENT_TYPE_VIDEO))
            // The logout flag is the last thing the user push flow sets, so waiting on it means
            // the counting and the tracking call have both happened.
            AppHost.idleUntil { ReviewerPreferences.getPushStateLogOut() }

            // One push by a "user" leaves the daily push count at 1.
            assertEquals(1, ReviewerPreferences.getPushState())
            assertTrue(AppPreferences.clearMibCount)
            // the stand-in never issued "token": the event is refused with 401 and the app logs out
            assertTrue(ReviewerPreferences.getPushStateLogOut())
            // Logging out removes the saved session token.
            assertEquals(null, LoginPreferences(app).sessionToken)
            assertEquals(0, fragment.extractingIssues.size)
        } finally {
            tracking.stop(); tracking.signIn.stop()
        }
    }

    /**
     * Checks the order in which the push gate refuses: the forced upgrade first, then the
     * logged-out flag, then a missing session, then the user quota. Each step only lifts the
     * previous blocker.
     */
    @Test
    fun gateStopsPushesInOrderUpgradeLoggedOutNoSessionQuota() {
        AppHost.signIn("admin")
        val activity = AppHost.start()
        val fragment = activity.fragmentManager.findFragmentById(R.id.content) as LocalIssuesFragment
        // Every gated push is still answered 200, because the gate acts in the app after the HTTP
        // reply. The helper returns the dialogs shown and dismisses them, so the next step starts
        // with none on screen.
        fun pushAndShown(): List<Any> {
            assertEquals(200, AppHost.push("issue.mib", ByteArray(8)))
            AppHost.idle()
            return activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                .onEach { it.dismissAllowingStateLoss() }.also { AppHost.idle() }
        }

        AppPreferences.isPushAllowed = false
        ReviewerPreferences.savePushStateLogOut(true)
        // Both the upgrade and the logout blockers are set here, and only ForceUpgradeDialog
        // appears, so the upgrade check wins.
        assertTrue(pushAndShown().single() is ForceUpgradeDialog)
        AppPreferences.isPushAllowed = true
        assertTrue(pushAndShown().single() is AlvaVexLoginReviewerDialog)
        ReviewerPreferences.savePushStateLogOut(false)
        LoginPreferences(app).clear()
        // Without a session no dialog is shown; the refusal appears as a snackbar instead, checked
        // next.
        assertEquals(listOf<Any>(), pushAndShown())
        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!
        assertEquals(activity.getString(R.string.login_snackbar_message), snackbarText.text)
        AppHost.signIn("user", mibCount = 2)
        ReviewerPreferences.savePushState(2)
        // With a quota of 2 and 2 pushes already counted, the "user" reaches the limit and gets an
        // alert of TYPE 2.
        val alert = pushAndShown().single() as AlvaVexAlertDialog
        assertEquals(2, alert.requireArguments().getInt("TYPE"))
        // None of the refused pushes started a transfer or an extraction.
        assertEquals(0, fragment.issueTransfers.size + fragment.extractingIssues.size)
    }
}
