package com.alvavex.designd.reviewer.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class RemoveForceUpgradeDialog {
    companion object {
        /**
         * This utility method is used to check whether an instance of the
         * @see ForceUpgradeDialog is already being
         * displayed. This is found in the
         * list of all Fragments present in the activity
         */
        fun checkDialogExists(manager: FragmentManager?): Boolean {
            // Only top-level fragments are checked, so a dialog held by a child fragment manager
            // is not found. A null manager gives false.
            manager?.fragments?.let {
                for (fragment: Fragment in it) {
                    if (fragment is ForceUpgradeDialog)
                        return true
                }
            }
            return false
        }

        /**
         * This utility method is used to dismiss instances of
         * dialogs in the activity
         */
        fun dismissAllDialogs(manager: FragmentManager?) {
            manager?.fragments?.let {
                for (fragment: Fragment in it) {
                    if (fragment is ForceUpgradeDialog)
                        // The state-loss variant avoids an exception if this runs after the host
                        // has saved its state.
                        fragment.dismissAllowingStateLoss()
                    // Recurses into every fragment's child manager, so nested dialogs are
                    // dismissed too.
                    dismissAllDialogs(fragment.childFragmentManager)
                }
            }
        }
    }
}
