/*
 * Obtains a Google Cloud Messaging registration id and passes it to a bound FulfillmentService,
 * reacting only to lifecycle events of MibReaderActivity. When that activity starts and Play
 * Services is available, the manager loads a cached id from shared preferences, binds the service
 * and calls register(). register() either sends a known id or starts a RegisterTask that registers
 * off the main thread, sends the id and caches it. Sending needs both the bound flag and a live
 * binder, and the service connection calls register() again once app config is present. A failed
 * send is retried after a delay on the main looper.
 */
package com.alvavex.designd.messaging.gcm

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.gcm.GoogleCloudMessaging
import com.alvavex.designd.reader.activity.MibReaderActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners

import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Singleton reached through instance and Holder; all state lives in the mutable fields below,
 * shared between lifecycle callbacks, the service connection and RegisterTask.
 */
class GcmManager private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Set on start and cleared on destroy; registrationId and storeRegistrationId read it, and the
     * getter throws if it is null.
     */
    private var activity: MibReaderActivity? = null
    /**
     * Set right after bindService, before the connection arrives, so sendRegistrationIdToBackend
     * also checks binder.
     */
    private var isServiceBound: Boolean = false
    /**
     * Null or empty means no id is known yet; written on the main thread and from RegisterTask's
     * background thread.
     */
    private var regID: String? = null
    private var binder: FulfillmentService.FulfillmentBinder? = null

    // Retries sending the registration id to the backend
    private val registerRunnable = Runnable {
        // The activity may have been destroyed during the retry delay.
        if (activity == null) {
            LogUtils.e(TAG, "Context was null when trying to register gcm id")
            return@Runnable
        }

        // Reloads the cached id only; this path never starts a new network registration.
        if (TextUtils.isEmpty(regID)) {
            regID = registrationId
            if (TextUtils.isEmpty(regID)) {
                LogUtils.e(TAG, "Unable to get gcm id, abort registration")
                return@Runnable
            }
        }

        sendRegistrationIdToBackend()
    }

    /**
     * Returns an empty string when nothing is cached or the cached id belongs to another app
     * version; for example, stored version 12 and current version 13 yield an empty string, so
     * register() fetches a fresh id.
     */
    private val registrationId: String
        get() {
            val prefs = activity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
            val registrationId = prefs.getString(PROPERTY_REG_ID, "")
            if (registrationId!!.length == 0) {
                LogUtils.d(TAG, "Registration not found.")
                return ""
            }
            // The Integer.MIN_VALUE default makes a missing version compare unequal to the real
            // version code.
            val registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE)
            val currentVersion = getAppVersion(activity!!)
            if (registeredVersion != currentVersion) {
                LogUtils.d(TAG, "App version changed.")
                return ""
            }
            return registrationId
        }

    @SuppressLint("StaticFieldLeak")
    inner class RegisterTask : AsyncTask<Void, Void, Void>() {

        /**
         * Must be assigned before execute(), or the !! below throws; the weak reference keeps the
         * task from holding the activity alive.
         */
        internal var activityRef: WeakReference<MibReaderActivity>? = null

        override fun doInBackground(vararg params: Void): Void? {
            // Nothing to do if the activity has been collected.
            val activity = activityRef!!.get() ?: return null

            val senderId = activity.resources.getString(R.string.push_gcm_sender_id)
            val senderIds = ArrayList<String?>()
            if (!senderIds.contains(senderId)) {
                senderIds.add(senderId)
            }

            if (senderIds.isEmpty()) {
                LogUtils.e(TAG, "No senderIds available")
                return null
            }

            try {
                val gcm = GoogleCloudMessaging.getInstance(activity)
                // Blocking network call, which is why it runs inside doInBackground.
                regID = gcm.register(*senderIds.toTypedArray<String?>())
            } catch (ex: IOException) {
                LogUtils.e(TAG, "Unable to register gcm", ex)
                // Nothing is sent or stored, so a later start registers again.
                return null
            }

            // If the service is not bound yet this send is skipped, but the later
            // onServiceConnected call to register() finds regID set and sends it.
            sendRegistrationIdToBackend()
            // Caches the id with the current version code; storeRegistrationId does nothing once
            // the activity has been cleared.
            regID?.let { storeRegistrationId(it) }
            return null
        }
    }

    object Holder {
        val INSTANCE = GcmManager()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity !is MibReaderActivity) return // skip all other activities

        // Without Play Services nothing is bound or registered, and a resolution dialog may be
        // shown.
        if (checkPlayServices(activity)) {
            this.activity = activity
            // Loading the cached id first makes register() send it instead of registering again.
            regID = registrationId
            register()

            val intent = Intent(activity, FulfillmentService::class.java)
            // BIND_AUTO_CREATE creates the service if needed; serviceConnection is called back
            // later on the main thread.
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            isServiceBound = true
            isInitialized = true
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity !is MibReaderActivity) return // skip all other activities

        // Only re-shows the Play Services dialog if needed; the result is ignored here.
        checkPlayServices(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (activity !is MibReaderActivity) return // skip all other activities

        // The flag guards unbindService, which throws IllegalArgumentException for a connection
        // that is not bound. binder keeps its value, but the cleared flag blocks sends.
        if (isServiceBound) {
            activity.unbindService(serviceConnection)
            isServiceBound = false
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !is MibReaderActivity) return // skip all other activities

        // After this the manager receives no more lifecycle events until it is registered again.
        activity.application.unregisterActivityLifecycleCallbacks(this)
        this.activity = null
    }

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            binder = service as FulfillmentService.FulfillmentBinder
            // Registration waits for the service's app config, either right away or through a
            // listener.
            if (binder!!.service.isAppConfigReceived) {
                register()
            } else {
                binder!!.service.addAppConfigRequestListener { register() }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Called only when the service connection is lost; sends are skipped until the service
            // reconnects.
            binder = null
        }
    }

    private var isInitialized = false

    fun sendRegistrationIdToBackend() {
        if (TextUtils.isEmpty(regID)) {
            val builder = StringBuilder("Registration id was empty(")
            builder.append(regID)
            builder.append("), unable to register with backend.")
            LogUtils.d(TAG, builder.toString())
            return
        }

        // Dropped quietly; onServiceConnected calls register() again once the binder arrives.
        if (!isServiceBound || binder == null) return

        // The outcome comes back through registerGCMIdListener, whose onFail schedules a retry.
        binder!!.service.registerGCMId(regID!!, registerGCMIdListener)
    }

    /**
     * Stores the registration id and app versionCode in the application's
     * [SharedPreferences].
     *
     * @param regId
     * registration id
     */
    internal fun storeRegistrationId(regId: String) {
        if (activity == null) {
            return
        }
        val prefs = activity!!.getSharedPreferences(GCM_PREF, Context.MODE_PRIVATE)
        val appVersion = getAppVersion(activity!!)
        LogUtils.d(TAG, "Saving regId on app version $appVersion")
        val editor = prefs.edit()
        editor.putString(PROPERTY_REG_ID, regId)
        editor.putInt(PROPERTY_APP_VERSION, appVersion)
        editor.apply()
    }

    private fun register() {
        // An empty id needs a network registration; a known id only needs sending.
        if (TextUtils.isEmpty(regID)) {
            registerInBackground()
        } else {
            sendRegistrationIdToBackend()
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     *
     *
     * Stores the registration id and app versionCode in the application's
     * shared preferences.
     */
    private fun registerInBackground() {
        val task = RegisterTask()
        // Holds a null reference if no activity is set, which makes the task return at once.
        task.activityRef = WeakReference(activity)
        task.execute()
    }

    private val registerGCMIdListener = object : Listeners.RegisterGCMIdListener {
        override fun onSuccess() {
            LogUtils.d(TAG, "Successfully registered gcm id.")
        }

        // Try again after a waiting period
        override fun onFail() {
            LogUtils.d(TAG, "Failed to register gcm id.")

            // The main-looper Handler runs registerRunnable on the main thread, whichever thread
            // reports the failure.
            val h = Handler(Looper.getMainLooper())
            // Waits 10,000 ms. Each failed send schedules one more attempt, so retries go on until
            // a send succeeds or the activity is cleared.
            h.postDelayed(registerRunnable, REGISTER_RETRY_DELAY.toLong())
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private fun checkPlayServices(activity: Activity): Boolean {
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity)
        // Every non-success code returns false; only user-recoverable codes get a dialog, with
        // request code 9000.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                val errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST)
                if (errorDialog != null) {
                    errorDialog.show()
                }
            } else {
                LogUtils.d(TAG, "This device is not supported.")
            }
            return false
        }
        return true
    }

    companion object {

        private const val TAG = "GcmManager"

        const val PROPERTY_REG_ID = "gcm_registration_id"
        private const val PROPERTY_APP_VERSION = "gcm_appVersion"

        const val GCM_PREF = "gcm_pref_registration_id"

        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

        // Re-register if failed after a given waiting period, try again after 10 seconds
        private const val REGISTER_RETRY_DELAY = 1000 * 10

        /**
         * Created on first access through Holder's object initialization.
         */
        val instance: GcmManager by lazy { Holder.INSTANCE }

        /**
         * @return Application's version code from the [PackageManager].
         */
        private fun getAppVersion(context: Context): Int {
            // Reads the version code of this app's own package; a missing package is rethrown as
            // RuntimeException.
            try {
                val packageInfo = context.packageManager
                        .getPackageInfo(context.packageName, 0)
                return packageInfo.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // should never happen
                throw RuntimeException("Could not get package name: $e")
            }

        }
    }
}
