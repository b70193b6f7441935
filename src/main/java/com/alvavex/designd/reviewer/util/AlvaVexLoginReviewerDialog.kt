/*
 * Hosts the sign-in web page in a full-screen, non-cancelable dialog. onCreateView builds the
 * login URL from the device id, the platform name and the stored token, then wires a WebViewClient
 * and loads the page. That client hides the progress bar and watches the exit-login flag in
 * LoginPreferences to detect a finished sign-in. On sign-in it dismisses the login dialogs, stores
 * the push state, shows the banner and may open the trial alert. A load error blanks the page and
 * raises a retry alert that reloads the same URL. An optional skip link, enabled by an argument,
 * closes the dialogs without signing in.
 */
package com.alvavex.designd.reviewer.util

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences

class AlvaVexLoginReviewerDialog : DialogFragment() {

    /**
     * Only the value 1 shows the skip link; any other value hides it.
     */
    private var mEnableSkip: Int = 0
    private var mSkipLayout: LinearLayout? = null
    private var mSkip: TextView? = null
    internal var mLoginUrl: String? = null
    internal var mLoginPreferences: LoginPreferences? = null
    internal var mWebView: WebView? = null
    /**
     * Assigned in onReceivedError to the retry alert that was just shown.
     */
    internal var mAlertDialog: AlertDialog? = null

    override fun onDestroyView() {
        // The retry alert goes with the login page it retries.
        mAlertDialog?.dismiss()
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark overlay theme styles the dialog, and onCreateDialog removes its title bar.
        setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.ThemeOverlay_AppCompat_Dark_ActionBar
        )
        (activity?.application as ReviewerApplication).setActivity(activity!!)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature has to be requested before content is set, so it is done here, before
        // the view is attached.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.login_page, container, false)
        isCancelable = false
        // The dialog has to be created with an arguments bundle. If the skip key is missing,
        // getInt returns 0 and the link stays hidden.
        arguments!!.apply {
            mEnableSkip = getInt(ENABLESKIP)
        }

        mLoginPreferences = LoginPreferences(activity)
        ReviewerPreferences.getInstance(activity)

        val loginUrlParams = HashMap<String, String?>().apply {
            put(HARDWARE_ID, mLoginPreferences?.getDeviceId())
            put(HARDWARE_TYPE, "android")
            put(REGISTRATION_ID, AppPreferences.token)
        }
        // The path is appended straight after the base, so a base set through the
        // "reviewer.signin.url" property must end in a slash, as the default does.
        mLoginUrl = MIBUtils.addPostEntriesToUrl(System.getProperty("reviewer.signin.url", "https://tracking.vendor.example/v1/") + LOGIN_URL,
            loginUrlParams)

        mSkipLayout = view.findViewById<View>(R.id.skip_layout) as LinearLayout
        mSkip = view.findViewById<View>(R.id.skip) as TextView
        mWebView = view.findViewById<View>(R.id.login_page_webview) as WebView
        mWebView!!.setBackgroundColor(activity!!.resources.getColor(R.color.brand_background_color))
        val bar = view.findViewById<View>(R.id.login_page_loading_progress) as ProgressBar

        mWebView!!.webViewClient = object : AlvavexWebViewClient(activity, 0, -1, null) {

            // onPageStarted sets PAGE_STARTED and shouldOverrideUrlLoading sets PAGE_REDIRECTED.
            // The bar hides only when a page finishes with no redirect since its start, so
            // redirect hops keep it visible.
            private var webViewPreviousState: Int = 0
            private val PAGE_STARTED = 0x1
            private val PAGE_REDIRECTED = 0x2

            override fun onPageFinished(view: WebView, url: String) {
                if (webViewPreviousState == PAGE_STARTED) {
                    bar.visibility = View.GONE
                }

                // The flag is cleared first so that later page finishes do not repeat the sign-in
                // handling.
                if (mLoginPreferences!!.getExitLogin()) {
                    mLoginPreferences!!.saveExitLogin(false)
                    // Dismissing and storing the push state happen only while this dialog is
                    // showing. The banner and trial alert below run either way.
                    if (dialog != null && dialog!!.isShowing) {
                        RemoveLoginDialog.dismissAllDialogs(activity!!.supportFragmentManager)
                        // For example, a count of 10 with 4 pushes left stores 6.
                        ReviewerPreferences.savePushState(
                            mLoginPreferences!!.getMibCount() - mLoginPreferences!!.getMibPushesLeft())
                        ReviewerPreferences.savePushStateLogOut(false)
                    }
                    // a signed-in trial user gets the banner that MainActivity's pause, resume and
                    // destroy expect
                    (activity as? MainActivity)?.showBannerAds()
                    // The trial alert (type 1) opens only for non-AlvaVex users, and only when no
                    // such alert already exists, which avoids stacking duplicates.
                    if ((activity?.application as ReviewerApplication).isNotAlvaVexUser() &&
                        !RemoveLoginAlertDialog.checkDialogExists(activity!!.supportFragmentManager))
                        (activity?.application as ReviewerApplication).openAlertDialog(1, activity!!)
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewPreviousState = PAGE_STARTED
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String,
            ) {
                // Handle the error
                mWebView!!.loadUrl("about:blank")
                // The blank page replaces the failed one. The alert blocks the back key and
                // outside touches, so only its button, which reloads the login URL, closes it.
                mAlertDialog = AlertDialog.Builder(activity).create().apply {
                    setTitle(activity!!.resources.getString(R.string.no_internet_dialog_error_title))
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    setMessage(activity!!.resources.getString(R.string.no_internet_dialog_error_message))
                    setButton(
                        DialogInterface.BUTTON_POSITIVE, activity!!.resources.getString(
                            R.string.no_internet_dialog_error_button)
                    ) { dialog, which ->
                        mWebView!!.loadUrl(mLoginUrl!!)
                        dialog.dismiss()
                    }
                    show()
                }

                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                webViewPreviousState = PAGE_REDIRECTED
                return super.shouldOverrideUrlLoading(view, urlNewString)
            }
        }
        mWebView!!.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                super.onShowCustomView(view, callback)
                // When the page asks for a custom view, the login URL is also opened in an
                // external viewer through ACTION_VIEW.
                activity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLoginUrl)))
            }
        }

        mWebView!!.settings.apply {
            // A resource flag turns on wide-viewport layout at an initial scale of 100 with
            // overview mode.
            if (activity!!.resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
                mWebView!!.setInitialScale(100)
                useWideViewPort = true
                loadWithOverviewMode = true
            }
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            javaScriptEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            allowFileAccess = true
            domStorageEnabled = true
        }

        // Loading starts only after both clients are set, so the first start and finish events
        // reach the handlers above.
        mWebView!!.loadUrl(mLoginUrl!!)

        if (mEnableSkip == 1) {
            mSkipLayout!!.visibility = View.VISIBLE
            mSkip!!.setOnClickListener {
                handleSkipClick(it)
            }
        } else
            mSkipLayout!!.visibility = View.GONE

        return view
    }

    private fun handleSkipClick(v: View) {
        // Unlike sign-in, which stores the count minus the pushes left, skipping stores a push
        // state of 0 and records the skip flag.
        if (dialog != null && dialog!!.isShowing) {
            RemoveLoginDialog.dismissAllDialogs(activity!!.supportFragmentManager)
            ReviewerPreferences.saveLoginSkipState(true)
            ReviewerPreferences.savePushState(0)
        }
    }

    companion object {
        private const val LOGIN_URL = "sessions/new"
        private const val HARDWARE_ID = "hardware_id"
        private const val HARDWARE_TYPE = "hardware_type"
        private const val REGISTRATION_ID = "registration_id"
        /**
         * Callers have to put the skip value under this exact key.
         */
        private const val ENABLESKIP = "mEnableSkip"
    }
}
