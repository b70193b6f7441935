/*
 * Bound service that sends two kinds of requests to the fulfillment backend with OkHttp: one
 * config request in onCreate and push id registrations on demand. Both go through send, which
 * enqueues the call and posts a true or false result to the main thread. Listeners waiting for the
 * config stay queued until that first request succeeds, then run once.
 */
package com.alvavex.svenbenny.serviceplus

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.alvavex.svenbenny.applib.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * The bound service that talks to the fulfillment backend: it asks for the app config when it is
 * created and registers push ids. The backend's address is the setting [PREF_BACKEND_URL] in the
 * preferences [PREFS], or else `R.string.fulfillment_backend_url`. Answers arrive on the main thread.
 */
class FulfillmentService : Service() {

    inner class FulfillmentBinder : Binder() {
        val service: FulfillmentService
            get() = this@FulfillmentService
    }

    private val binder = FulfillmentBinder()
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Drained on the main thread by onCreate's callback; a failed config request leaves them
     * queued and isAppConfigReceived false, as nothing here retries.
     */
    private val appConfigListeners = ArrayList<() -> Unit>()

    var isAppConfigReceived = false
        private set

    override fun onCreate() {
        super.onCreate()
        // The base URL and "config" are joined as plain text, so a stored base must end with its
        // path separator.
        send(Request.Builder().url(backendUrl() + "config").build()) { ok ->
            if (ok) {
                isAppConfigReceived = true
                // Copied and cleared before running, so a listener that adds another can't change
                // the list being iterated; listeners added after this point are not called by this
                // class.
                val listeners = ArrayList(appConfigListeners)
                appConfigListeners.clear()
                listeners.forEach { it() }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** [listener] runs once the app config has been received. */
    fun addAppConfigRequestListener(listener: () -> Unit) {
        appConfigListeners.add(listener)
    }

    fun registerGCMId(gcmId: String, listener: Listeners.RegisterGCMIdListener) {
        val body = FormBody.Builder().add("gcm_id", gcmId).add("package", packageName).build()
        send(Request.Builder().url(backendUrl() + "gcm").post(body).build()) { ok ->
            if (ok) listener.onSuccess() else listener.onFail()
        }
    }

    private fun backendUrl(): String =
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_BACKEND_URL, null)
                    ?: getString(R.string.fulfillment_backend_url)

    private fun send(request: Request, done: (Boolean) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on its own threads; posting keeps the callers' code on the
                // main thread.
                mainHandler.post { done(false) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body; only 2xx codes count as success, so a 404 reports
                // false.
                val ok = response.use { it.isSuccessful }
                mainHandler.post { done(ok) }
            }
        })
    }

    companion object {
        const val PREFS = "fulfillment"
        const val PREF_BACKEND_URL = "backend_url"
    }
}
