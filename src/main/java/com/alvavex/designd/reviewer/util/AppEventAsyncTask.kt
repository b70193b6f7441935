/*
 * Sends one reviewer event to a tracking server off the main thread and applies the XML reply on
 * the main thread. doInBackground reads the first AppEvent, postData builds an XML payload and
 * either POSTs it as a body or sends it URL-encoded in a GET query, and convertStreamDataToString
 * turns a 200 response into a string. onPostExecute parses that string as XML and, depending on
 * the event type kept in mEventType, either handles a push status code or stores an ad frequency.
 * Activity and context are held weakly, so either may be gone when the reply arrives.
 */
package com.alvavex.designd.reviewer.util

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Posts reviewer push events and fetches the frequency to show ads.
 */
class AppEventAsyncTask : AsyncTask<AppEvent, Void, String> {

    /**
     * Weak so a pending request does not keep the activity alive; onPostExecute reads it only to
     * close the reader activity on a 401.
     */
    private val mActivity: WeakReference<Activity?>
    private val mContext: WeakReference<Context?>
    /**
     * Built once from the context at construction; it supplies the device id for push payloads and
     * is cleared on a 401.
     */
    private var mLoginPreferences: LoginPreferences?
    private var mEventType: String? = null

    companion object {
        private val LOG_TAG = javaClass.simpleName
        private const val POST_EVENT_URL = "reviewer_events"
        private const val GET_REQUEST_METHOD = "GET"
        private const val GET_FREQUENCY = "get_ad_frequency?"
        private const val POST_REQUEST_METHOD = "POST"
        private const val XML_REQUEST = "xmlRequest"
        private const val XML_KEY_ITEM = "response"
        private const val XML_KEY_STATUS_CODE = "statuscode"
        private const val XML_KEY_STATUS = "status"
        private const val XML_KEY_MESSAGE = "message"
        private const val XML_KEY_FREQUENCY = "frequency"
        /**
         * Both timeouts are in milliseconds, so connecting and each read may wait up to 15
         * seconds.
         */
        private const val READ_TIMEOUT = 15000
        private const val CONNECTION_TIMEOUT = 15000
    }

    constructor(activity: Activity?, context: Context?) {
        mActivity = WeakReference(activity)
        mContext = WeakReference(context)
        mLoginPreferences = LoginPreferences(mContext.get())
        ReviewerPreferences.getInstance(mContext.get())
    }

    /**
     * readLine drops line terminators, so a multi-line XML reply is joined into one line; on a
     * read error the text gathered so far is returned, and the stream is closed in every case.
     */
    private fun convertStreamDataToString(stream: InputStream): String {
        var line: String?
        val streamData = StringBuilder()
        val inputStreamReader = InputStreamReader(stream)
        val reader = BufferedReader(inputStreamReader)
        try {
            line = reader.readLine()
            while (line != null) {
                streamData.append(line);
                line = reader.readLine()
            }
        } catch (e: IOException) {
            LogUtils.e(LOG_TAG, "Error in converting the stream data", e);
        } catch (e: Exception) {
            LogUtils.e(LOG_TAG, "Error in converting the stream data", e);
        } finally {
            try {
                stream.close();
            } catch (e: IOException) {
                LogUtils.e(LOG_TAG, "Error in converting the stream data", e);
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, "Error in converting the stream data", e);
            }
        }
        return streamData.toString()
    }

    /**
     * Returns the response stream only when the server answers 200; any other status, any
     * exception, or a type other than push or frequency yields null. Push payloads carry id,
     * device id and clearMibCount, frequency payloads only the session token.
     */
    fun postData(id: Int, sessionToken: String?, type: String?, clearMibCount: Boolean): InputStream? {
        var xmlRequest: String? = null
        var eventUrl: String? = null
        var conn: HttpURLConnection? = null
        var responseStream: InputStream? = null

        try {
            if (type == "push") {
                xmlRequest = XML_REQUEST + "=<?xml version='1.0' encoding='utf-8'?><useraction>" + "<id>" + id + "</id>" +
                    "<sessionToken>" + sessionToken + "</sessionToken>" +
                    "<hardwareId>" + mLoginPreferences?.getDeviceId() +
                    "</hardwareId>" + "<clearMibCount>" + clearMibCount +
                    "</clearMibCount>" + "</useraction>";
            } else if (type == "frequency") {
                xmlRequest = XML_REQUEST + "=<?xml version='1.0' encoding='utf-8'?><userData>" + "<sessionToken>" + sessionToken + "</" +
                    "sessionToken>" + "</userData>";
            }

            if (type == "push") {
                // The base URL can be overridden with the reviewer.tracking.url system property.
                eventUrl = System.getProperty("reviewer.tracking.url", "https://tracking.example/v1/") + POST_EVENT_URL;
            } else if (type == "frequency") {
                // Frequency requests carry their payload in the query string, so it is URL-encoded
                // here instead of being written to a body.
                eventUrl = System.getProperty("reviewer.tracking.url", "https://tracking.example/v1/") + GET_FREQUENCY + URLEncoder.encode(xmlRequest, "UTF-8")
            }

            // For any other type eventUrl stays null, so the cast below throws and the catch makes
            // the method return null.
            val url = if (eventUrl != null) URL(eventUrl) else null
            conn = url?.openConnection() as HttpURLConnection;
            conn.readTimeout = READ_TIMEOUT;
            conn.connectTimeout = CONNECTION_TIMEOUT;

            if (type == "push") {
                conn.requestMethod = POST_REQUEST_METHOD;
                // doOutput has to be set before connect so the POST body can be written
                // afterwards.
                conn.doOutput = true
            } else if (type == "frequency") {
                conn.requestMethod = GET_REQUEST_METHOD;
            }

            conn.doInput = true;

            conn.connect();

            // The response code is read only after the body has been flushed and closed.
            if (type == "push") {
                val outputStream = DataOutputStream(conn.outputStream)
                outputStream.writeBytes(xmlRequest);
                outputStream.flush();
                outputStream.close();
            }

            if (conn.responseCode == 200) {
                responseStream = conn.inputStream;
            }
        } catch (e: Exception) {
            LogUtils.e(LOG_TAG, "Error in getting the Data", e);
        }

        return responseStream;
    }

    /**
     * Only the first event is used; calling execute with no events throws here.
     */
    override fun doInBackground(vararg appEvents: AppEvent): String? {
        val id = appEvents[0].id
        val sessionToken = appEvents[0].sessionToken
        val clearMibCount = appEvents[0].clearMibCount
        // Kept in a field because onPostExecute, which runs later on the main thread, needs the
        // type to decide how to read the reply.
        mEventType = appEvents[0].type
        val responseStream: InputStream? = postData(id, sessionToken, mEventType, clearMibCount)

        return if (responseStream != null) convertStreamDataToString(responseStream) else null
    }

    /**
     * Null or empty results, from a non-200 status or an error, are ignored; unparsable XML is
     * logged and dropped.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (result != null && result.isNotEmpty()) {

            val factory = DocumentBuilderFactory.newInstance();
            val documentBuilder = factory.newDocumentBuilder();
            val document = try {
                documentBuilder.parse(ByteArrayInputStream(result.toByteArray()))
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, "Error in parsing the response", e)
                return
            }

            if (mEventType == "push") {
                // Uses the first statuscode element; a missing element or non-numeric text gives
                // null, which matches no branch, as does any code other than 200 or 401.
                val statusCode = document.getElementsByTagName(XML_KEY_STATUS_CODE).item(0)?.textContent?.toIntOrNull()
                when (statusCode) {
                    200 ->
                        LogUtils.v(LOG_TAG, "Event Registered Successfully");

                    // On 401 the stored session token, its key and the user role are removed, a
                    // logged-out push state is saved, the reader activity is closed if the
                    // activity is still alive, and a login alert is flagged only when a
                    // MainActivity instance exists.
                    401 -> {
                        mLoginPreferences?.removeSessionToken()
                        mLoginPreferences?.removeSessionTokenKey()
                        mLoginPreferences?.removeUserRole()

                        ReviewerPreferences.savePushStateLogOut(true)

                        val activity: Activity? = mActivity.get()
                        (activity?.application as ReviewerApplication?)?.closeMibReaderActivity()

                        if (MainActivity.instance != null) {
                            ReviewerPreferences.saveShowLoginAlert(true)
                        }
                    }
                }
            } else if (mEventType == "frequency") {
                // A missing or non-integer frequency leaves AppPreferences.frequency unchanged;
                // for example, a frequency element holding 5 stores 5.
                val frequency = document.getElementsByTagName(XML_KEY_FREQUENCY).item(0)?.textContent?.toIntOrNull()
                if (frequency != null) AppPreferences.frequency = frequency
            }
        }
    }
}
