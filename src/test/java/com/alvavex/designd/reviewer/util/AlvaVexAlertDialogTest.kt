/*
 * Checks which alert types reopen the login dialog and how the trial alerts treat the stored
 * session. alert opens one type, matches its message, presses the positive button and reports
 * whether the login dialog appeared. It also dismisses that dialog, so the next call starts clean.
 * trialEndsInDays stores a session whose trial expiry lies the given number of days from now.
 */
package com.alvavex.designd.reviewer.util

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alvavex.designd.reviewer.R
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlvaVexAlertDialogTest : SessionTestBase() {

    /** Opens alert [type], checks its text and presses its button; true when that reopened the login. */
    private fun alert(type: Int, text: String): Boolean {
        app.openAlertDialog(type, activity)
        idle()
        val dialog = fragment("alvaVexAlertDialog")!!.dialog as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains(text))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(fragment("alvaVexAlertDialog"))
        val login = fragment("alvaVexLoginReviewerDialog")
        // Dismissed with state loss allowed and followed by idle, so the fragment is gone before
        // the next alert looks it up.
        login?.dismissAllowingStateLoss()
        idle()
        return login != null
    }

    /**
     * Negative days give an expiry in the past, e.g. -3 is three days ago; the other stored values
     * stay the same on every call.
     */
    private fun trialEndsInDays(days: Long) = LoginPreferences(activity).saveSession("t", "session_token", "user",
        5, 5, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days), 30)

    @Test
    fun loginRequiredOpensTheLoginAndLimitReachedOnlyCloses() {
        assertTrue(alert(0, activity.getString(R.string.alert_dialog_login_message)))
        assertEquals(false, alert(2, activity.getString(R.string.alert_dialog_limit_reached)))
    }

    @Test
    fun trialAlertsKeepTheLoginWhileDaysAreLeftAndClearItWhenTheTrialIsOver() {
        trialEndsInDays(5)
        // With days left, type 1 neither reopens the login nor clears the session token.
        assertEquals(false, alert(1, "You still have 5 days left"))
        assertNotNull(LoginPreferences(activity).sessionToken)

        trialEndsInDays(-3)
        assertTrue(alert(1, "completed your free trial"))
        assertNull(LoginPreferences(activity).sessionToken)

        // The session is written again because the previous alert cleared it; type 3 must then
        // clear the user role as well.
        trialEndsInDays(-3)
        assertTrue(alert(3, "completed your free trial"))
        assertNull(LoginPreferences(activity).userRole)
    }
}
