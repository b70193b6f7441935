package com.alvavex.designd.reviewer

import android.os.Looper
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.push.server.bindLoopback
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test host of the app: remote hosts go to a closed loopback port, the push server to 127.0.0.1. */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication() as ReviewerApplication

    fun prepare() {
        listOf("http", "https").forEach {
            System.setProperty("$it.proxyHost", "127.0.0.1"); System.setProperty("$it.proxyPort", "9")
        }
        app.pushServer.bindLoopback()
    }

    fun signIn(role: String, mibCount: Int = 5) =
        LoginPreferences(app).saveSession("token", "key", role, mibCount, mibCount, System.currentTimeMillis() + 7 * 86400000L, 3)

    private val activities = mutableListOf<MainActivity>()

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activities += it; idle() }

    /** Stops the push server and takes the test's activities off the (process-wide) EventBus. */
    fun stop() {
        app.pushServer.stop()
        activities.onEach { de.greenrobot.event.EventBus.getDefault().unregister(it) }.clear()
    }

    /** The activities started since the last call. */
    fun started(): List<android.content.Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Turns the main looper until [done] holds (at most 10 s). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
    }

    fun push(name: String, bytes: ByteArray, type: String? = null): Int =
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${app.pushServer.listeningPort}/").apply {
            if (type != null) header("alvavex_file_type", type)
        }.post(MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, bytes.toRequestBody("application/octet-stream".toMediaType())).build())
            .build()).execute().use { it.code }
}
