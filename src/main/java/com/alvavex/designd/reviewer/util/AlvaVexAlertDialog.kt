/*
 * Shows a non-cancelable alert whose text and single button depend on the integer "TYPE" argument.
 * onCreate reads the type and fills message and buttonMsg, and onCreateDialog then uses those
 * fields to build the dialog, so it must run after onCreate. For types 1 and 3 the message is HTML
 * with a link, built from the current trial-day count. onStart then makes that link tappable. The
 * button closes the dialog and, for some types, clears the stored login and reopens the login
 * dialog through the application.
 */
package com.alvavex.designd.reviewer.util

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.ReviewerApplication
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences

class AlvaVexAlertDialog : DialogFragment() {

    // 0: login required, 1: free trial, 2: limit reached, 3: trial over
    private var type = 0
    private var message: String? = null
    private var buttonMsg: String? = null
    private var loginPreferences: LoginPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to type 0, the login prompt. A number outside 0 to 3 leaves
        // message and buttonMsg null.
        type = if (arguments != null) requireArguments().getInt("TYPE") else 0
        if (type == 0) {
            message = getString(R.string.alert_dialog_login_message)
            buttonMsg = getString(R.string.alert_dialog_login_button)
        } else if (type == 1) {
            // Types 1 and 3 set only the button text here. Their message is built in
            // onCreateDialog from the trial-day count.
            buttonMsg = getString(R.string.alert_dialog_ok_button)
        } else if (type == 2) {
            message = getString(R.string.alert_dialog_limit_reached)
            buttonMsg = getString(R.string.alert_dialog_ok_button)
        } else if (type == 3) {
            buttonMsg = getString(R.string.alert_dialog_ok_button)
        }
        // Created here so that the button handler can clear the stored login for types 1 and 3.
        loginPreferences = LoginPreferences(activity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        if (type == 1) {
            // Any positive count, for example 5, is inserted into the sentence. A count of 0 or
            // below gives the same completed-trial text as type 3.
            if (AppPreferences.trialPeriodDaysLeft() > 0)
                builder.setMessage(
                    Html.fromHtml(
                        StringBuilder("You still have ")
                            .append(AppPreferences.trialPeriodDaysLeft())
                            .append(" days left in the trial period. In order to purchase the license, please <a href=\"https://www.vendor.example/CONTACT-US-FOR-PRICING/\">click here.</a>").toString()
                    )
                )
            else
                builder.setMessage(
                    Html.fromHtml(
                        StringBuilder("You have successfully completed your free trial for Foliant+. Please ")
                            .append("<a href=\"https://www.vendor.example/CONTACT-US-FOR-PRICING/\">")
                            .append("click here</a> and our team will get back to you.")
                            .toString()
                    )
                )
        } else if (type == 3) {
            builder.setMessage(
                Html.fromHtml(
                    StringBuilder("You have successfully completed your free trial for Foliant+. Please ")
                        .append("<a href=\"https://www.vendor.example/CONTACT-US-FOR-PRICING/\">")
                        .append("click here</a> and our team will get back to you.")
                        .toString()

                )
            )
        } else
            builder.setMessage(message)

        // Type 2 and unknown types only dismiss. Type 1 checks the trial days again at click time,
        // so it reopens login only once the trial has run out.
        builder.setPositiveButton(buttonMsg) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
            when (type) {
                0 ->
                    (activity!!.application as ReviewerApplication).openLoginDialog(0, activity!!)
                1 -> if (AppPreferences.trialPeriodDaysLeft() <= 0) {
                    loginPreferences?.clear()
                    (activity!!.application as ReviewerApplication).openLoginDialog(0, activity!!)
                }
                3 -> {
                    loginPreferences?.clear()
                    (activity!!.application as ReviewerApplication).openLoginDialog(0, activity!!)
                }
            }
        }
        return builder.create()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With this set, the back key and outside touches cannot close the dialog; only the button
        // can.
        isCancelable = false
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Spans from Html.fromHtml do not respond to taps until LinkMovementMethod is set. This
        // runs after super.onStart(), which shows the dialog, so the message view can be found.
        if (type == 1 || type == 3) {
            (dialog?.findViewById<View>(android.R.id.message) as TextView).apply {
                linksClickable = true
                isClickable = true
                movementMethod = android.text.method.LinkMovementMethod.getInstance()
            }
        }
    }
}
