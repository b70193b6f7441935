package com.alvavex.designd.reviewer.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Shows a simple dialog that explains why user should enable certain permissions
 */
fun Context.showPermissionRequestExplanation(permission: String, message: String, retry: (() -> Unit)? = null) {
    val alertDialog = AlertDialog.Builder(this)
    // The permission text is used as given, so "Camera" gives "Camera Required".
    alertDialog.setTitle("$permission Required")
    alertDialog.setMessage(message)

    // With no retry, Ok only closes the dialog.
    alertDialog.setPositiveButton("Ok") { _, _ ->
        retry?.invoke()
    }
    alertDialog.show()
}
