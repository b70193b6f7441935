/*
 * Fetches the current Firebase Cloud Messaging token asynchronously and stores it in
 * AppPreferences when the task succeeds with a non-empty value.
 */
package com.alvavex.designd.reviewer.util

import android.text.TextUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.alvavex.designd.reviewer.preferences.AppPreferences

fun registerPushNotificationToken() {
    FirebaseMessaging.getInstance().token.addOnCompleteListener {
        if (it.isSuccessful) {
            if (!TextUtils.isEmpty(it.result)) {
                AppPreferences.token = it.result
            }
        } else {
            it.exception?.message;
        }
    }
}
