package com.alvavex.designd.reviewer.push.server

import android.content.res.AssetManager
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.IOException

/**
 * An HTTP server based on NanoHTTPD which receives pushed files.
 *
 * Each received file triggers the [onFileReceived] block.
 */
class PushServer(

    private val assetManager: AssetManager,
    val port: Int,
    val onTransferStarted: (NanoHTTPD.IHTTPSession) -> Unit = {},
    val onTransferComplete: (NanoHTTPD.IHTTPSession) -> Unit = {},
    val onFileReceived: (fileName: String, file: File) -> Unit

) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "IssueReceiver"
        private const val FILE_KEY = "file"
        private const val PUSH_HTML_FILE = "alvavex_push.html"
        private const val SIMPLE_MIB_PUSHER_FILE_KEY = "push.mib"
    }

    /**
     * Handles POST and PUT requests carrying a pushed file; any other method is answered
     * with the HTML page used to push files.
     */
    override fun serve(session: IHTTPSession): NanoHTTPD.Response {
        var fileKey = FILE_KEY
        when (session.method) {
            Method.POST, Method.PUT -> {}
            else -> return newChunkedResponse(
                NanoHTTPD.Response.Status.OK,
                "text/html",
                assetManager.open(PUSH_HTML_FILE, AssetManager.ACCESS_BUFFER)
            )
        }

        // Parse the request into a map of files, which are placed in 'files'
        val files: MutableMap<String, String> = mutableMapOf()
        onTransferStarted(session)
        try {
            session.parseBody(files)
        } catch (e: IOException) {
            Log.e(TAG, "err: $e", e)
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain",
                "SERVER INTERNAL ERROR: " + e.message
            )
        } catch (e: ResponseException) {
            Log.e(TAG, "err: $e", e)
            return newFixedLengthResponse(
                e.status, "text/plain", e.message
            )
        } finally {
            onTransferComplete(session)
        }


        if (!session.parms.containsKey(FILE_KEY)) {
            fileKey = SIMPLE_MIB_PUSHER_FILE_KEY
            if (!session.parms.containsKey(fileKey)) {
                return newFixedLengthResponse(
                    NanoHTTPD.Response.Status.BAD_REQUEST,
                    "text/plain",
                    "No file."
                )
            }
        }

        // Send missing file message, also for a plain field of that name without a file part
        if (!session.parms.containsKey(fileKey) || files[fileKey] == null) {
            return newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST,
                "text/plain",
                "No file."
            )
        }

        // Hand the received file to the callback
        val fileName = session.parms[fileKey]
        onFileReceived(fileName!!, File(files[fileKey]))
        return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "File received.")
    }

}
