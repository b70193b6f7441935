package com.alvavex.designd.reviewer.push.server

import android.app.Application
import org.robolectric.RuntimeEnvironment
import fi.iki.elonen.NanoHTTPD
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Binds a NanoHTTPD server to 127.0.0.1 only, as tests must, on a free port (test runs may overlap). */
fun NanoHTTPD.bindLoopback() = mapOf("hostname" to "127.0.0.1", "myPort" to 0).forEach { (name, value) ->
    NanoHTTPD::class.java.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushServerTest {
    private val received = mutableListOf<Pair<String, String>>()
    private var fileType: String? = null
    /**
     * The third argument records the type header per request, overwriting the last value, so a
     * request without the header sets null.
     */
    private val server = PushServer(
        RuntimeEnvironment.getApplication().assets, 0,
        { fileType = it.headers["alvavex_file_type"] }, {},
        { name, file -> received += name to file.readText() })
    private val client = OkHttpClient()

    /**
     * Returns the status code and the body text; use closes the response.
     */
    private fun send(request: Request.Builder) =
        client.newCall(request.url("http://127.0.0.1:${server.listeningPort}/").build()).execute()
            .use { it.code to it.body!!.string() }

    /**
     * The form field name is a parameter so the tests can see which fields the server accepts; the
     * file name and content are always "issue.mib" and "MIB".
     */
    private fun push(field: String, type: String?) = send(Request.Builder().apply {
        if (type != null) header("alvavex_file_type", type)
        post(MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(field, "issue.mib", "MIB".toRequestBody("application/octet-stream".toMediaType()))
            .build())
    })

    @After
    fun stop() = server.stop()

    @Test
    fun pushedFileReachesOnFileReceivedAndOtherRequestsAreAnswered() {
        server.bindLoopback()
        // NanoHTTPD's start(timeout, daemon): a socket timeout of 0 and a daemon thread, so the
        // server cannot keep the test JVM alive.
        server.start(0, true)

        assertEquals(200 to "File received.", push("file", "application/pdf"))
        assertEquals("application/pdf", fileType)
        // A field named push.mib is accepted like "file".
        assertEquals(200, push("push.mib", null).first)
        assertEquals(null, fileType)
        assertEquals(listOf("issue.mib" to "MIB", "issue.mib" to "MIB"), received)

        // Any other field name is answered 400 with "No file." and reaches no callback, as the
        // unchanged count of 2 shows.
        assertEquals(400 to "No file.", push("other", null))
        val page = send(Request.Builder().get())
        assertEquals(200, page.first)
        // A GET returns a page naming the type header and the 'file' field.
        assertTrue(page.second.contains("alvavex_file_type") && page.second.contains("'file'"))
        assertEquals(2, received.size)
    }
}
