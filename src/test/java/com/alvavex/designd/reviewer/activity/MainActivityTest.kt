/*
 * Starts MainActivity through AppHost in each test and checks what start-up and the navigation
 * drawer set off. That covers the push server and its NSD registration, permission requests and
 * trial alerts, settings that follow preference changes, the help link, a deferred forced update,
 * EventBus links, and the permission explanation dialog. AppHost.stop after each test stops the
 * server and unregisters the started activities from EventBus.
 */
package com.alvavex.designd.reviewer.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvavex.designd.reviewer.AppHost
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.fragment.LocalIssuesFragment
import com.alvavex.designd.reviewer.fragment.SettingsFragment
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.designd.reviewer.util.AlvaVexAlertDialog
import com.alvavex.designd.reviewer.util.ForceUpgradeDialog
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.designd.reviewer.util.showPermissionRequestExplanation
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.bugsnag.android.Bugsnag
import com.google.android.material.navigation.NavigationView
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = AppHost.app

    @Before
    fun prepare() = AppHost.prepare()

    @After
    fun stopServer() = AppHost.stop()

    /**
     * Asks the shadow NsdManager for the listener registered under this name with type
     * "_http._tcp."; null means no such registration, which is how unregistering is checked.
     */
    private fun registered(activity: MainActivity, name: String) = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        .getRegistrationListener(NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp." })

    private fun select(activity: MainActivity, id: Int) {
        // Calls the drawer handler directly, then advances the main looper by 400 ms of clock so
        // work the selection posts with a delay, such as the fragment swap, has run.
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navigation)!!.menu.findItem(id))
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Test
    fun startShowsToolbarDrawerAndIssuesListWithPushServerRunning() {
        val activity = AppHost.start()

        assertTrue(activity.supportActionBar != null)
        val menu = activity.findViewById<NavigationView>(R.id.navigation)!!.menu
        // The drawer holds exactly these four items, in this order, with issues checked at start.
        assertEquals(listOf(R.id.issues, R.id.settings, R.id.about, R.id.help), (0 until menu.size()).map { menu.getItem(it).itemId })
        assertTrue(menu.findItem(R.id.issues).isChecked)
        assertTrue(activity.fragmentManager.findFragmentById(R.id.content) is LocalIssuesFragment)
        assertTrue(app.pushServer.wasStarted())
        // The server's port reads the value from R.integer.reviewer_listening_port, while AppHost
        // binds the real socket to loopback.
        assertEquals(activity.resources.getInteger(R.integer.reviewer_listening_port), app.pushServer.port)
        assertNotNull(registered(activity, activity.nsdServiceName!!))
    }

    @Test
    fun startAsksStoragePermissionAndAlertsTrialUserByExpiry() {
        // Saves a "user" session with the given expiry and starts. It expects a permission request
        // intent and returns the TYPE of the single alert shown. It then stops the push server so
        // the second start in this test can start it again.
        fun alertTypeAtStart(expiry: Long): Int {
            LoginPreferences(app).saveSession("token", "key", "user", 5, 5, expiry, 3)
            val activity = AppHost.start()
            assertTrue(AppHost.started().any { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" })
            return activity.supportFragmentManager.fragments.filterIsInstance<AlvaVexAlertDialog>().single()
                .requireArguments().getInt("TYPE").also { app.pushServer.stop() }
        }
        // An expiry 3 days ahead gives TYPE 1, and one 2 days past gives TYPE 3.
        assertEquals(1, alertTypeAtStart(System.currentTimeMillis() + 3 * 86400000L))
        assertEquals(3, alertTypeAtStart(System.currentTimeMillis() - 2 * 86400000L))
    }

    @Test
    fun startExplainsTheStoragePermissionOnce() {
        // With a rationale due for both media permissions, the explanation dialog is still shown
        // only once.
        listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            .forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        AppHost.start()
        assertEquals(1, ShadowDialog.getShownDialogs().count {
            it.findViewById<TextView>(android.R.id.message)?.text == "Storage permission is needed in order to show images and videos" })
    }

    @Test
    fun settingsRenameReRegistersNsdAndFollowPreferences() {
        val activity = AppHost.start()
        val oldName = activity.nsdServiceName!!
        select(activity, R.id.settings)
        val settings = activity.fragmentManager.findFragmentById(R.id.content) as SettingsFragment
        assertEquals(oldName, settings.findPreference("device_name").summary)

        // Writing the default shared preferences directly triggers the app's listener, as a change
        // made in SettingsFragment would.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("device_name", "Desk")
            .putBoolean("debug_mode", true).putBoolean("allow_data_collection", true).commit()
        AppHost.idle()

        assertEquals("Desk", settings.findPreference("device_name").summary)
        // The rename moves the NSD registration from the old name to the new one.
        assertNull(registered(activity, oldName))
        assertNotNull(registered(activity, "Desk"))
        // debug_mode turns on LogUtils.LOG, and allow_data_collection starts Bugsnag.
        assertTrue(LogUtils.LOG)
        assertTrue(Bugsnag.isStarted())
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("allow_data_collection", false).commit()
        AppHost.idle()
        // Turning data collection off shows a snackbar saying a restart is required.
        assertEquals(activity.getString(R.string.setting_allow_data_collection_disable_restart_required),
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text)
    }

    @Test
    fun helpOpensSupportPageInCustomTab() {
        val activity = AppHost.start()
        AppHost.started()
        select(activity, R.id.help)

        val intent = AppHost.started().single()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.support_url), intent.dataString)
        // The customtabs SESSION extra marks the intent as a Custom Tabs launch, not a plain
        // browser view.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun deferredForcedUpdateShowsDialogWhoseButtonOpensStore() {
        app.let { AppPreferences.upgrade = true }
        val activity = AppHost.start()

        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ForceUpgradeDialog>().single()
        // Showing the dialog clears the deferred flag, so the next start does not show it again.
        assertEquals(false, AppPreferences.upgrade)
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(AppHost.started().any { it.dataString == "market://details?id=" + activity.packageName })
    }

    @Test
    fun libraryLinkBringsMainActivityToFront() {
        val activity = AppHost.start()
        AppHost.started()
        // A bare "library/" destination starts nothing; only "library/issues" brings MainActivity
        // back with FLAG_ACTIVITY_REORDER_TO_FRONT.
        EventBus.getDefault().post(InternalLinkEvent().apply { mDestination = "library/" })
        assertEquals(emptyList<Intent>(), AppHost.started())
        EventBus.getDefault().post(InternalLinkEvent().apply { mDestination = "library/issues" })
        val intent = AppHost.started().single()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

        // a destroyed MainActivity leaves the bus
        val destroyed = Robolectric.buildActivity(MainActivity::class.java).setup().destroy().get()
        assertFalse(EventBus.getDefault().isRegistered(destroyed))
    }

    @Test
    fun permissionExplanationRetriesOnOk() {
        val activity = AppHost.start()
        var retried = false
        // The last argument is the retry callback, which pressing OK in the explanation dialog
        // must invoke.
        activity.showPermissionRequestExplanation("Storage", "Needed to keep issues") { retried = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Needed to keep issues", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(retried)
    }
}
