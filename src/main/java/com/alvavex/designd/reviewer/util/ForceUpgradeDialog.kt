/*
 * Builds a non-cancelable alert with a single positive button, which asks the hosting MainActivity
 * to open the store. Under any other host the button just dismisses the dialog.
 */
package com.alvavex.designd.reviewer.util

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.activity.MainActivity

/**
 * Asks for the update the remote config requires; its only action opens the store listing.
 */
class ForceUpgradeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set on the fragment, so neither the back key nor a touch outside the dialog can dismiss
        // it.
        isCancelable = false
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.force_upgrade_title)
            .setMessage(R.string.force_upgrade_message)
            .setPositiveButton(R.string.force_upgrade_button) { _, _ ->
                (activity as? MainActivity)?.redirectStore()
            }
            .create()
    }
}
