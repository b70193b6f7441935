package com.alvavex.designd.reviewer.activity

import android.Manifest
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.designd.reviewer.util.AlvaVexLoginReviewerDialog
import com.alvavex.designd.reviewer.util.ForceUpgradeDialog
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.RemoteConfigStandIn

@RunWith(RobolectricTestRunner::class)
class ForceUpdateTest {
    private val app get() = AppHost.app

    @Before
    fun prepare() {
        AppHost.prepare()
        // Firebase outlives a test in the sandbox: each test here starts it afresh with its own app (a new
        // process), and leaves none behind whose fetched config later tests' MainActivity would activate
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
    }

    @After
    fun stop() {
        AppHost.stop()
        FirebaseApp.clearInstancesForTest()
    }

    /** Starts MainActivity while Remote Config requires [version], until the app has taken the answer in. */
    private fun startRequiring(version: String, taken: () -> Boolean) {
        val standIn = RemoteConfigStandIn.startRouted(
            mapOf("force_update_required" to "true", "force_update_current_version" to version))
        try {
            AppHost.start()
            AppHost.idleUntil(taken)
        } finally {
            standIn.stop()
        }
    }

    private fun dialogs(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()

    @Test
    fun otherVersionDefersUpdateDialogWhichOpensStoreAndRefusesPushes() {
        startRequiring("9.1.0") { AppPreferences.upgrade }
        assertFalse(AppPreferences.isPushAllowed)

        val activity = AppHost.start()
        val dialog = dialogs(activity).single() as ForceUpgradeDialog
        AppHost.started()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals("market://details?id=" + activity.packageName, AppHost.started().single().dataString)
        assertTrue(dialogs(activity).isEmpty())

        assertEquals(200, AppHost.push("issue.mib", ByteArray(8)))
        AppHost.idle()
        assertTrue(dialogs(activity).single() is ForceUpgradeDialog)
    }

    @Test
    fun ownVersionKeepsPushesAllowedAndDefersLoginOnlyForSignedOutUser() {
        // the app's own version defers the login dialog instead (AppPreferences.login)
        startRequiring("9.0.0") { AppPreferences.login }
        assertTrue(AppPreferences.isPushAllowed)
        assertTrue(dialogs(AppHost.start()).single() is AlvaVexLoginReviewerDialog)

        // signed in since, the user reopens the app and is not asked again
        AppHost.signIn("user")
        startRequiring("9.0.0") { AppPreferences.login }
        assertTrue(dialogs(AppHost.start()).none { it is AlvaVexLoginReviewerDialog })
    }

    @Test
    fun grantedMediaPermissionsShowTheUpdateDialogAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        startRequiring("9.1.0") { !AppPreferences.isPushAllowed }
        assertFalse(AppPreferences.upgrade)
        assertTrue(dialogs(MainActivity.instance!!).single() is ForceUpgradeDialog)
    }
}
