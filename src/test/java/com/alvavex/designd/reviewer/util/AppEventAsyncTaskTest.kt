package com.alvavex.designd.reviewer.util

import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppEventAsyncTaskTest : SessionTestBase() {

    private fun post(event: AppEvent) {
        AppEventAsyncTask(activity, app).execute(event).get()
        idle()
    }

    @Test
    fun pushEventIsCountedForTheIssuedSessionAndA401SignsOut() {
        signIn(openLogin(0))
        val login = LoginPreferences(activity)
        post(AppEvent(1, login.sessionToken, "push", true))
        assertEquals("user", login.userRole)
        assertFalse(ReviewerPreferences.getPushStateLogOut())
        // The counted push stays used: signing in again starts today's count at 5 - 4 left.
        signIn(openLogin(0))
        assertEquals(1, ReviewerPreferences.getPushState())

        post(AppEvent(1, "not-issued", "push", false))
        assertNull(login.sessionToken)
        assertNull(login.sessionTokenKey)
        assertNull(login.userRole)
        assertTrue(ReviewerPreferences.getPushStateLogOut())
    }

    @Test
    fun adFrequencyIsStored() {
        post(AppEvent(0, null, "frequency", false))
        assertEquals(3, AppPreferences.frequency)
    }
}
