/*
 * Hosts the main screen: a navigation drawer that swaps framework fragments into R.id.content, an
 * optional banner ad, and the startup checks that decide whether issues may be pushed to this
 * device. On creation it starts the application's PushServer and advertises its port over network
 * service discovery as an _http._tcp. service named after the device, re-registering when the
 * device-name preference changes. Storage or media permission is requested from onCreate, onStart,
 * onRestart and onResume, and storagePermissionRequestOpen stops a new prompt while one is open.
 * onStart reads remote config to decide whether a forced upgrade or a login dialog is needed;
 * while permission is missing that decision waits in AppPreferences flags that startPushServer
 * reads and clears.
 */
package com.alvavex.designd.reviewer.activity

import android.Manifest
import android.annotation.TargetApi
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.designd.reviewer.fragment.AboutFragment
import com.alvavex.designd.reviewer.fragment.LocalIssuesFragment
import com.alvavex.designd.reviewer.fragment.SettingsFragment
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.designd.reviewer.push.server.PushServer
import com.alvavex.designd.reviewer.util.ForceUpgradeDialog
import com.alvavex.designd.reviewer.util.RemoveLoginAlertDialog
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences

import de.greenrobot.event.EventBus

import fi.iki.elonen.NanoHTTPD

import java.io.File

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Callbacks taking either the NanoHTTPD session of a transfer or an issue name with its
     * directory; progress is reported as a progress value out of max.
     */
    interface OnIssuePushListener {
        fun onIssueTransferStarted(session: NanoHTTPD.IHTTPSession)
        fun onIssueTransferComplete(session: NanoHTTPD.IHTTPSession)
        fun onIssueExtractionStarted(name: String, issueDir: File)
        fun onIssueExtractionProgress(name: String, issueDir: File, progress: Int, max: Int)
        fun onIssueExtractionFailed(name: String, issueDir: File)
        fun onIssuePushed(name: String, issueDir: File)
    }

    /**
     * Built on first use, which is in onCreate after setContentView, so the drawer and toolbar
     * views already exist when they are looked up.
     */
    private val drawerToggle by lazy {
        ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
    }
    /**
     * Id of the checked drawer item; saved in onSaveInstanceState and read back in onCreate so the
     * same item is checked after the activity is recreated.
     */
    private var navItemId = 0
    /**
     * Posts the delayed navigation from onNavigationItemSelected; the no-argument Handler binds to
     * the constructing thread's looper, the main thread for an activity.
     */
    private val drawerActionHandler = Handler()

    var timesAsked = 0

    /**
     * Assigned only in showBannerAd, so every later use in onPause, onResume and onDestroy sits
     * behind the same application check that decides whether showBannerAd runs; reading it
     * otherwise throws UninitializedPropertyAccessException.
     */
    private lateinit var adView: AdView
    private var mLoginPreferences: LoginPreferences? = null
    private lateinit var requestPermissionLauncher : ActivityResultLauncher<String>
    private val STORAGE_PERMISSION_CODE = 1
    private val readExternal = Manifest.permission.READ_EXTERNAL_STORAGE
    // Set while a request or its explanation is open, so the lifecycle's later asks add none.
    private var storagePermissionRequestOpen = false
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private val readVideo = Manifest.permission.READ_MEDIA_VIDEO
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private val readImages = Manifest.permission.READ_MEDIA_IMAGES

    /**
     * The set checked and requested on Android 13 and higher, where the READ_MEDIA permissions
     * stand in for READ_EXTERNAL_STORAGE; both requestStoragePermission and
     * isStoragePermissionGranted read it.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private val permissions = arrayOf(
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_IMAGES,
    )

    /**
     * One listener instance is reused for every register and unregister call, since NsdManager
     * identifies a registration by its listener object; its isRegistered flag is the activity's
     * only record of whether the service is advertised.
     */
    private val nsdRegistrationListener by lazy { ReviewerNsdRegistrationListener() }

    @get:RequiresApi(16)
    private val nsdManager: NsdManager?
        get() = if (nsdSupported) {
            getSystemService(NSD_SERVICE) as NsdManager?
        } else {
            null
        }

    /**
     * Reads the device-name preference; when it is blank it builds Build.MODEL, a space and
     * app_name, stores that with apply() and returns it, so the first read also seeds the setting.
     * For example model M and app name A give "M A". The write fires onSharedPreferenceChanged if
     * that listener is registered at the time.
     */
    val nsdServiceName: String?
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val appName = " " + resources.getString(R.string.app_name)
            val serviceName = Build.MODEL + appName
            val defaultServiceName = prefs.getString(SETTINGS_DEVICE_NAME_KEY, "")
            return if (defaultServiceName!!.isBlank()) {
                prefs.edit().putString(SETTINGS_DEVICE_NAME_KEY, serviceName).apply()
                serviceName
            } else {
                prefs.getString(SETTINGS_DEVICE_NAME_KEY, defaultServiceName)
            }
        }

    /**
     * Registered at construction, as the Activity Result API requires before the activity starts.
     * Clears the open flag so a later lifecycle call may ask again, and toasts if any permission
     * in the result map was refused.
     */
    private val videoImagesPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionMap ->
        storagePermissionRequestOpen = false
        if (permissionMap.containsValue(false)) {
            Toast.makeText(this,
                "Media permissions not granted!",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Result of the single READ_EXTERNAL_STORAGE request used below Android 13; like the media
     * callback it clears the open flag first.
     */
    private val readExternalPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        storagePermissionRequestOpen = false
        if (!isGranted) {
            Toast.makeText(this,
                "Read external storage permission denied!",
                Toast.LENGTH_SHORT).show()
        }
    }

    val nsdSupported: Boolean
        get() = true

    /**
     * Owned by the application object, so it outlives this activity; onDestroy withdraws the
     * discovery advertisement but does not stop the server.
     */
    val pushServer: PushServer
        get() = (application as ReviewerApplication).pushServer

    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
    }

    /**
     * Sets defaults of false and "1.0.0", then fetches and activates remote config; nothing
     * happens when the task fails or force_update_required is false. When an update is required,
     * the remote version is compared with getAppVersion's result: equal allows push and opens a
     * login dialog if there is no session token, different blocks push and opens
     * ForceUpgradeDialog.
     */
    private fun checkForceUpdateNeeded() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigDefaults: MutableMap<String?, Any> = LinkedHashMap()
        remoteConfigDefaults[KEY_UPDATE_REQUIRED] = false
        remoteConfigDefaults[KEY_CURRENT_VERSION] = "1.0.0"
        remoteConfig.setDefaultsAsync(remoteConfigDefaults)
        remoteConfig.fetch(0)
        remoteConfig
            .fetchAndActivate()
            .addOnCompleteListener { task: Task<Boolean> ->
                // fetch successful, check for update
                if (task.isSuccessful) {
                    val updateRequired = remoteConfig.getBoolean(
                        KEY_UPDATE_REQUIRED
                    )
                    if (updateRequired) {
                        val currentVersion = remoteConfig.getString(
                            KEY_CURRENT_VERSION
                        )
                        val version = getAppVersion(applicationContext)
                        // TextUtils.equals compares the strings exactly, so a remote "1.2" and a
                        // local "1.2.0" differ and lead to the upgrade branch.
                        if (TextUtils.equals(currentVersion, version)) {
                            AppPreferences.isPushAllowed = true
                            // Below Android M there are no runtime permissions, so the dialog
                            // opens at once; from M on it opens only once storage permission is
                            // granted.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                if (mLoginPreferences?.sessionToken == null) {
                                    (application as ReviewerApplication).openLoginDialog(
                                        0,
                                        this@MainActivity
                                    )
                                }
                            } else {
                                if (isStoragePermissionGranted()) {
                                    if (mLoginPreferences?.sessionToken == null) {
                                        (application as ReviewerApplication).openLoginDialog(
                                            0,
                                            this@MainActivity
                                        )
                                    }
                                } else {
                                    // Leaves the login request in AppPreferences.login, which
                                    // startPushServer reads and clears.
                                    AppPreferences.login = true
                                }
                            }
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                onUpdateNeeded()
                            } else {
                                if (isStoragePermissionGranted()) {
                                    onUpdateNeeded()
                                } else {
                                    // Deferred the same way through AppPreferences.upgrade, which
                                    // startPushServer reads and clears.
                                    AppPreferences.upgrade = true
                                }
                            }
                            AppPreferences.isPushAllowed = false
                        }
                    }
                }
            }
    }


    /*
      Permission check for storage related tasks
     */
    private fun isStoragePermissionGranted(): Boolean {
        // Below M this returns false; callers branch on the SDK level before calling it. It checks
        // what requestStoragePermission asks for.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 13 and higher both media permissions must be granted; one alone gives
            // false.
            val asked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions else arrayOf(readExternal)
            if (asked.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * commitAllowingStateLoss lets this run from the remote-config callback even after
     * onSaveInstanceState, at the cost that the dialog may not be restored after recreation.
     */
    fun onUpdateNeeded() {
        val dialog = ForceUpgradeDialog()
        supportFragmentManager.beginTransaction()
            .add(dialog, "forceUpgradeDialog")
            .commitAllowingStateLoss()
    }

    /**
     * Opens the store listing for this package; FLAG_ACTIVITY_NEW_TASK is needed because the start
     * goes through the application context rather than an activity. When no app handles the URL
     * the exception is only logged.
     */
    fun redirectStore() {
        try {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl("google")))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            applicationContext.startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            LogUtils.e(TAG, anfe.message)
        }
    }

    private fun marketUrl(flavor: String?): String? {
        return if ("google" == flavor) {
            ("market://details?id="
                    + applicationContext.packageName)
        } else if ("amazon" == flavor) {
            ("amzn://apps/android?p="
                    + applicationContext.packageName)
        } else {
            null
        }
    }

    /**
     * Removes every ASCII letter and hyphen from versionName, so "2.4.1-beta" becomes "2.4.1" and
     * "v3" becomes "3"; a null versionName or an unknown package yields "".
     */
    private fun getAppVersion(context: Context): String {
        var result = ""
        try {
            result = context.packageManager
                .getPackageInfo(context.packageName, 0).versionName ?: ""
            result = result.replace("[a-zA-Z]|-".toRegex(), "")
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e(TAG, e.message)
        }
        return result
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before startPushServer, which reads sessionToken when AppPreferences.login is
        // set.
        mLoginPreferences = LoginPreferences(this)
        // Also asks for storage permission, advertises the server and opens any upgrade or login
        // dialog left pending in AppPreferences.
        startPushServer()

        // .getInstance is to initiate the singleton
        ReviewerPreferences.getInstance(applicationContext)
        PrefsHelper.init(applicationContext)

        // Published through the companion for other code and cleared again in onDestroy.
        instance = this
        setSupportActionBar(findViewById(R.id.toolbar))
        showBannerAds()

        //Register Bus
        EventBus.getDefault().register(this)

        // A fresh start shows the issues list; after recreation only the id is restored, because
        // the framework FragmentManager restores the fragment that was in R.id.content.
        if (savedInstanceState == null) {
            navItemId = R.id.issues
            navigate(R.id.issues)
        } else {
            navItemId = savedInstanceState.getInt(NAV_ITEM_ID_KEY)
        }
        findViewById<NavigationView>(R.id.navigation)!!
            .setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.navigation)!!.menu
            .findItem(navItemId)
            .isChecked = true
        findViewById<DrawerLayout>(R.id.drawer_layout)!!
            .addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Debug logging follows the debug_mode setting; onSharedPreferenceChanged keeps it in step
        // afterwards.
        LogUtils.LOG = sharedPref.getBoolean(SETTINGS_DEBUG_MODE_KEY, false)

        // Without a logged-in user an alert opens, unless a RemoveLoginAlertDialog is already
        // showing, with a code chosen by whether the trial has expired or the application's other
        // check holds; ReviewerApplication interprets the codes.
        if (!(application as ReviewerApplication).checkUserLogin()) {
            if (AppPreferences.isTrialPeriodExpired()) {
                if (!RemoveLoginAlertDialog.checkDialogExists(supportFragmentManager)) {
                    (application as ReviewerApplication).openAlertDialog(
                        3,
                        this
                    )
                }
            } else {
                if ((application as ReviewerApplication).isNotAlvaVexUser()) {
                    if (!RemoveLoginAlertDialog.checkDialogExists(
                            supportFragmentManager
                        )
                    ) {
                        (application as ReviewerApplication)
                            .openAlertDialog(1, this)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (findViewById<DrawerLayout>(R.id.drawer_layout)!!.isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout)!!.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Undoes onCreate's registrations: the drawer listener, the NSD advertisement and the EventBus
     * subscription; the ad view is destroyed under the same check that created it.
     */
    public override fun onDestroy() {
        findViewById<DrawerLayout>(R.id.drawer_layout)!!
            .removeDrawerListener(drawerToggle)
        if (nsdSupported && nsdRegistrationListener.isRegistered) {
            unregisterDiscoveryService()
        }
        instance = null
        EventBus.getDefault().unregister(this)
        if ((application as ReviewerApplication).isNotAlvaVexUser()) {
            adView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Delivered by EventBus through its onEvent naming convention. The path is split on "/" with
     * trailing empty parts dropped, so "library/abc" gives two segments and brings this activity
     * forward, while "library" or "library/" gives one and is ignored; the later segments are not
     * read.
     */
    fun onEvent(event: InternalLinkEvent) {
        val path = event.mDestination
        val segments =
            path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Only handle URLs of the form library/...
        if (segments.size > 1 && "library".equals(segments[0], ignoreCase = true)) {
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this activity forward
            // instead of stacking a new one.
            val intent = Intent(applicationContext, this@MainActivity.javaClass)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            startActivity(intent)
        }
    }

    /**
     * @param menuItem
     * @return Returns true to indicate the item was selected and should be displayed as checked.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Items that are not checkable still navigate but leave navItemId and the checked item
        // unchanged.
        if (menuItem.isCheckable) {
            menuItem.isChecked = true
            // Save currently selected navigation view item's item id
            navItemId = menuItem.itemId
        }
        // Close the navigation drawer
        findViewById<DrawerLayout>(R.id.drawer_layout)!!
            .closeDrawer(GravityCompat.START)

        // Launch new fragment or activity
        drawerActionHandler.postDelayed(
            { navigate(menuItem.itemId) }, DRAWER_CLOSE_DELAY_MS
        )
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toggle redraws its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home-button press to open or close the drawer; anything else
        // gets the default handling.
        return if (drawerToggle.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    public override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so preference changes are acted on only while
        // the activity is resumed.
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
        if ((application as ReviewerApplication).isNotAlvaVexUser()) {
            adView.pause()
        }
    }

    /**
     * onCreate, onStart, onResume and this method all request permissions. Each call rechecks the
     * grants, so a prompt appears only while something is missing and none is open.
     */
    public override fun onRestart() {
        super.onRestart()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission()
        }
    }

    public override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission()
        }
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)
        (application as ReviewerApplication).setActivity(this)

        // Each ReviewerPreferences flag below is one-shot: the snackbar or alert is shown, then
        // the flag is saved as false so the next resume does not show it again.
        if (ReviewerPreferences.getMibImportEnable()) {
            (application as ReviewerApplication).checkLoginSnackBar(
                ReviewerPreferences.getImportStateLogin(),
                this@MainActivity
            )
            ReviewerPreferences.saveMibImportEnable(false)
        }
        if (ReviewerPreferences.getShowLoginAlert()) {
            if (!RemoveLoginAlertDialog.checkDialogExists(supportFragmentManager)) {
                (application as ReviewerApplication).openAlertDialog(
                    0,
                    this
                )
            }
            ReviewerPreferences.saveShowLoginAlert(false)
        }
        // Shows the local issues list without touching navItemId, so the drawer's checked item may
        // name another screen.
        if (ReviewerPreferences.getMibImportUrlState()) {
            fragmentManager.beginTransaction()
                .replace(R.id.content, LocalIssuesFragment())
                .commitAllowingStateLoss()
            ReviewerPreferences.saveMibImportUrlState(false)
        }
        if (ReviewerPreferences.getMibPushAllowedState()) {
            if (!RemoveLoginAlertDialog.checkDialogExists(supportFragmentManager)) {
                (application as ReviewerApplication).openAlertDialog(
                    2,
                    this
                )
            }
            ReviewerPreferences.saveMibPushAllowedState(false)
        }
        if (ReviewerPreferences.isTrialPeriodExpired()) {
            if (!RemoveLoginAlertDialog.checkDialogExists(supportFragmentManager)) {
                (application as ReviewerApplication).openAlertDialog(
                    3,
                    this
                )
            }
            ReviewerPreferences.saveTrialPeriodExpired(false)
        }

        if ((application as ReviewerApplication).isNotAlvaVexUser()) {
            adView.resume()
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Navigation drawer's current item id
        outState.putInt(NAV_ITEM_ID_KEY, navItemId)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (nsdSupported &&
            SETTINGS_DEVICE_NAME_KEY == key && nsdRegistrationListener.onUnregistered == null
        ) {
            nsdRegistrationListener.onUnregistered = {
                // This occurs when the service name is changed,
                // this function re-registers the service
                registerDiscoveryService(pushServer.port)
                nsdRegistrationListener.onUnregistered = null
            }
            // Re-registration happens only after the listener's onServiceUnregistered runs the
            // callback, so the service is never registered twice with the same listener.
            unregisterDiscoveryService()
        } // callback above will finish the re-registering
        if (SETTINGS_DEBUG_MODE_KEY == key && sharedPreferences != null) {
            LogUtils.LOG = sharedPreferences.getBoolean(SETTINGS_DEBUG_MODE_KEY, false)
        }
    }

    public override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestStoragePermission()
        // Runs on every start, so remote config is fetched each time the activity becomes visible.
        checkForceUpdateNeeded()
    }

    public override fun onStop() {
        super.onStop()
    }

    /**
     * Called once, from onCreate.
     */
    private fun startPushServer() {
        // Start the server
        // Ask for storage permission if device is running on Android M and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestStoragePermission()
        if (!pushServer.wasStarted()) {
            // Don't know of a reason it would be started already but check first
            pushServer.start(0, true)
        }
        // Initiate Bonjour
        registerDiscoveryService(pushServer.port)

        val fragment :Fragment? =
        fragmentManager.findFragmentById(R.id.content)
        // Only a LocalIssuesFragment already in R.id.content is refreshed; after recreation that
        // is the restored fragment, while on a fresh start navigate adds it later in onCreate.
        if (fragment is LocalIssuesFragment) {
            runOnUiThread {
                // Need to update buttons based on server status
                fragment.updatePushInfo()
            }
        }
        if (AppPreferences.upgrade) {
            onUpdateNeeded()
            AppPreferences.upgrade = false
        }
        if (AppPreferences.login) {
            if (mLoginPreferences?.sessionToken == null) {
                (application as ReviewerApplication).openLoginDialog(0, this@MainActivity)
            }
            AppPreferences.login = false
        }
    }

    /**
     * Each screen case replaces R.id.content with a new fragment instance; help opens the support
     * URL in a Custom Tab tinted with the primary colour, and unknown ids do nothing.
     */
    private fun navigate(itemId: Int) {
        when (itemId) {
            R.id.settings -> fragmentManager.beginTransaction()
                .replace(R.id.content, SettingsFragment())
                .commitAllowingStateLoss()

            R.id.issues -> fragmentManager.beginTransaction()
                .replace(R.id.content, LocalIssuesFragment())
                .commitAllowingStateLoss()

            R.id.about -> fragmentManager.beginTransaction()
                .replace(R.id.content, AboutFragment())
                .commitAllowingStateLoss()

            R.id.help -> {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.primary))
                    .build()
                customTabsIntent.launchUrl(
                    this@MainActivity,
                    Uri.parse(getString(R.string.support_url))
                )
            }

            else -> {}
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun registerDiscoveryService(port: Int) {
        val nsdServiceInfo = NsdServiceInfo()
        nsdServiceInfo.serviceName = nsdServiceName
        nsdServiceInfo.serviceType = "_http._tcp."
        nsdServiceInfo.port = port
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Gives a TXT attribute built from the model and screen size in pixels, for example "M
            // 1080x2400" for model M.
            nsdServiceInfo.setAttribute(
                "device-type", Build.MODEL + " " + resources.displayMetrics.widthPixels
                        + "x" + resources.displayMetrics.heightPixels
            )
        }
        // As this can be called on startup from "multiple" services,
        // this checks whether the service has already registered
        if (!nsdRegistrationListener.isRegistered) {
            nsdManager?.registerService(
                nsdServiceInfo,
                NsdManager.PROTOCOL_DNS_SD,
                nsdRegistrationListener
            )
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun unregisterDiscoveryService() {
        // Completion arrives in onServiceUnregistered, which clears isRegistered and runs any
        // pending re-registration.
        if (nsdRegistrationListener.isRegistered) {
            nsdManager?.unregisterService(nsdRegistrationListener)
        }
    }

    /**
     * Method used for requesting permission from system to access device storage
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun requestStoragePermission() {
        // On Android 13 and higher only the missing media permissions are requested, with a
        // rationale dialog first when the system says any of them needs one. Setting the open flag
        // before anything is shown keeps the following lifecycle calls from adding a second
        // prompt; Cancel or the result callback clears it, while OK leaves it set until the result
        // arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val requestList = mutableListOf<String>()
            for (req in permissions) {
                if (ContextCompat
                        .checkSelfPermission(
                            this,
                            req,
                        ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestList.add(req)
                }
            }
            if (requestList.isNotEmpty() && !storagePermissionRequestOpen) {
                storagePermissionRequestOpen = true
                if (requestList.any {
                        shouldShowRequestPermissionRationale(it)
                    }) {
                    AlertDialog.Builder(this)
                        .setTitle("Storage Permission")
                        .setMessage("Storage permission is needed in order to show images and videos")
                        .setNegativeButton("Cancel") { dialog, _ ->
                            storagePermissionRequestOpen = false
                            dialog.dismiss()
                        }
                        .setPositiveButton("OK") { _, _ ->
                            videoImagesPermission.launch(requestList.toTypedArray())

                        }
                        .show()
                } else {
                    videoImagesPermission.launch(requestList.toTypedArray())
                }
            }
        } else {
            // Below Android 13 the same flow runs for READ_EXTERNAL_STORAGE alone, and Cancel also
            // shows the denial toast.
            if (ContextCompat.checkSelfPermission(
                    this,
                    readExternal
                ) != PackageManager.PERMISSION_GRANTED && !storagePermissionRequestOpen
            ) {
                storagePermissionRequestOpen = true
                if (shouldShowRequestPermissionRationale(readExternal)) {
                    AlertDialog.Builder(this)
                        .setTitle("Storage Permission")
                        .setMessage("Storage permission is needed in order to show images and video")
                        .setNegativeButton("Cancel") { dialog, _ ->
                            storagePermissionRequestOpen = false
                            Toast.makeText(
                                this,
                                "Read external storage permission denied!",
                                Toast.LENGTH_SHORT
                            ).show()
                            dialog.dismiss()
                        }
                        .setPositiveButton("OK") { _, _ ->
                            readExternalPermission.launch(readExternal)
                        }
                        .show()
                } else {
                    readExternalPermission.launch(readExternal)
                }
            }
        }
    }

    /**
     * Hides the ad container when the application check is false; otherwise shows it and builds
     * the banner, which is the only place adView is assigned.
     */
    fun showBannerAds() {
        if (!(application as ReviewerApplication).isNotAlvaVexUser()) {
            val adLayout =
                findViewById<FrameLayout>(R.id.ad_view_container)!!
            adLayout.visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.ad_view_container)!!.visibility = View.VISIBLE
            showBannerAd()
        }
    }

    private fun showBannerAd() {
        // A fresh AdView is created and added to the container on each call.
        adView = AdView(applicationContext)
        adView.adUnitId = resources.getString(R.string.banner_adMob_ad_unit_id)
        adView.setAdSize(AdSize.SMART_BANNER)
        adView.loadAd(AdRequest.Builder().build())
        val adLayout =
            findViewById<FrameLayout>(R.id.ad_view_container)!!
        adLayout.addView(adView)
    }

    /**
     * isRegistered becomes true when registration completes and false when unregistration
     * completes, after which onUnregistered is invoked; both failure callbacks only log and leave
     * the flag unchanged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    class ReviewerNsdRegistrationListener : NsdManager.RegistrationListener {
        var isRegistered = false
        var onUnregistered: (() -> Unit)? = null

        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
            Log.d(TAG, "NSD: Registration completed $serviceInfo")
            isRegistered = true
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.w(TAG, "NSD: Registration Failed, error: $errorCode")
        }

        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
            Log.d(TAG, "NSD: UnRegistration completed $serviceInfo")
            isRegistered = false
            onUnregistered?.invoke()
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.w(TAG, "NSD: UnRegistration failed, errorCode: $errorCode")
        }
    }

    companion object {
        private const val TAG = "MainActivity"

        private const val DRAWER_CLOSE_DELAY_MS: Long = 350
        /**
         * Bundle key for navItemId.
         */
        private const val NAV_ITEM_ID_KEY = "nav-item-id"
        /**
         * Shared preference keys; public so other classes can use the same names.
         */
        const val SETTINGS_DEVICE_NAME_KEY = "device_name"
        const val SETTINGS_DEBUG_MODE_KEY = "debug_mode"
        private const val KEY_UPDATE_REQUIRED = "force_update_required"
        private const val KEY_CURRENT_VERSION = "force_update_current_version"

        /**
         * Points at the live activity between onCreate and onDestroy, null otherwise.
         */
        var instance: MainActivity? = null
    }
}
