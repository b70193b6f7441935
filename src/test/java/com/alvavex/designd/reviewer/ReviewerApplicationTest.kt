/*
 * Calls ReviewerApplication's bookkeeping directly, without starting an activity. It writes
 * preferences, calls the app method, and reads the preferences back. The tests cover the daily
 * reset of the push count, the role quota in isPushAllowed, demo cleanup on upgrade, and the order
 * of demo assets.
 */
package com.alvavex.designd.reviewer

import android.content.Context
import com.alvavex.designd.reviewer.preferences.AppPreferences
import com.alvavex.designd.reviewer.util.AssetMibComparator
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReviewerApplicationTest {
    private val app get() = AppHost.app

    /**
     * AppPreferences.date marks the end of the counting day. While it is in the future, the count
     * stays. Once it has passed, the count and the date go to 0. The next call sets the date to
     * 23:59:59.999 of the current day.
     */
    @Test
    fun dailyPushCountResetsAfterMidnight() {
        ReviewerPreferences.savePushState(3)
        AppPreferences.date = System.currentTimeMillis() + 60000
        app.initializePushes()
        assertEquals(3, ReviewerPreferences.getPushState())

        AppPreferences.date = System.currentTimeMillis() - 60000
        app.initializePushes()
        assertEquals(0, ReviewerPreferences.getPushState())
        assertEquals(0L, AppPreferences.date)
        app.initializePushes()
        val end = Calendar.getInstance().apply { timeInMillis = AppPreferences.date }
        assertEquals(listOf(23, 59, 59, 999), listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map(end::get))
    }

    @Test
    fun userRolePushesOnlyBelowItsQuotaOtherRolesAlways() {
        AppHost.signIn("user", mibCount = 3)
        ReviewerPreferences.savePushState(2)
        assertTrue(app.isPushAllowed())
        ReviewerPreferences.savePushState(3)
        assertFalse(app.isPushAllowed())
        AppHost.signIn("admin", mibCount = 0)
        assertTrue(app.isPushAllowed())
    }

    @Test
    fun upgradeClearsDemosOnlyBelowRelease61() {
        val prefs = app.getSharedPreferences("reviewer_update_prefs", Context.MODE_PRIVATE)
        // Writes a demo file, stores the previous version, and runs upgrade; upgrade always stores
        // 134 afterwards, and the return value tells whether the demo survived.
        fun upgradeFrom(version: Int): Boolean {
            val demo = File(app.demoMibDirectory, "demo.mib").apply { writeText("x") }
            prefs.edit().putInt("reviewer_version", version).commit()
            app.upgrade()
            assertEquals(134, prefs.getInt("reviewer_version", 0))
            return demo.exists()
        }
        // Versions 60 and 0 delete the demos, while 100 and 134 keep them.
        assertFalse(upgradeFrom(60))
        assertTrue(upgradeFrom(100))
        assertTrue(upgradeFrom(134))
        assertFalse(upgradeFrom(0))
        assertEquals(emptyList<String>(), app.demoMibsFromAssets)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun demoMibsOrderBySizeClassThenDefaultThenNearestResolution() {
        val sorted = listOf("default_1280_720_320.mib", "tablet_2048_1536_100.mib", "phone_1920_1080_480.mib", "phone_1280_720_320.mib")
            .sortedWith(AssetMibComparator(app.resources))
        assertEquals(listOf("phone_1280_720_320.mib", "phone_1920_1080_480.mib", "default_1280_720_320.mib", "tablet_2048_1536_100.mib"), sorted)
    }
}
