/*
 * Keeps app flags and counters in a private SharedPreferences file and works out trial status from
 * the expiry date held by LoginPreferences. Call init first, because both stores are lateinit and
 * every member reads them. Each setter and remove method goes through the private edit helper,
 * which opens an editor, runs the block and applies the change. The trial methods move the expiry
 * to the end of its day and the current time to the start of today, so they compare whole calendar
 * days.
 */
package com.alvavex.designd.reviewer.preferences

import android.content.Context
import android.content.SharedPreferences
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object AppPreferences {

    private const val CLEAR_MIB_COUNT = "clear_mib_count"
    private const val DATE = "date"
    private const val FREQUENCY = "frequency"
    private const val FREQUENCY_TO_SHOW_VIDEO_AD = "frequency_to_show_video_ad"
    private const val LOGIN = "login"
    private const val MODE = Context.MODE_PRIVATE
    private const val NAME = "app_preferences"
    private const val PUSHES = "pushes"
    private const val PUSH_ALLOWED = "push_allowed"
    private const val REWARDED_AD_ITEMS = "rewarded_ad_items"
    private const val TOKEN = "token"
    private const val UPGRADE = "upgrade"


    /**
     * Reading any property before init throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var loginPreferences: LoginPreferences


    /**
     * Must run with a Context before any other member is used.
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
        loginPreferences = LoginPreferences(context)
    }

    var clearMibCount: Boolean
        get() = preferences.getBoolean(CLEAR_MIB_COUNT, false)
        set(value) = preferences.edit {
            it.putBoolean(CLEAR_MIB_COUNT, value)
        }

    var date: Long
        get() = preferences.getLong(DATE, 0)
        set(value) = preferences.edit {
            it.putLong(DATE, value)
        }

    var frequency: Int
        get() = preferences.getInt(FREQUENCY, 0)
        set(value) = preferences.edit {
            it.putInt(FREQUENCY, value)
        }

    var frequencyToShowVideoAd: Int
        get() = preferences.getInt(FREQUENCY_TO_SHOW_VIDEO_AD, 0)
        set(value) = preferences.edit {
            it.putInt(FREQUENCY_TO_SHOW_VIDEO_AD, value)
        }

    var login: Boolean
        get() = preferences.getBoolean(LOGIN, false)
        set(value) = preferences.edit {
            it.putBoolean(LOGIN, value)
        }

    /**
     * Unlike the other flags, this defaults to true, so pushes count as allowed until it is set to
     * false.
     */
    var isPushAllowed: Boolean
        get() = preferences.getBoolean(PUSH_ALLOWED, true)
        set(value) = preferences.edit {
            it.putBoolean(PUSH_ALLOWED, value)
        }

    var pushes: Int
        get() = preferences.getInt(PUSHES, 0)
        set(value) = preferences.edit {
            it.putInt(PUSHES, value)
        }

    var rewardedItems: Int
        get() = preferences.getInt(REWARDED_AD_ITEMS, 0)
        set(value) = preferences.edit {
            it.putInt(REWARDED_AD_ITEMS, value)
        }

    /**
     * Returns null while no token has been stored.
     */
    var token: String?
        get() = preferences.getString(TOKEN, null)
        set(value) = preferences.edit {
            it.putString(TOKEN, value)
        }

    var upgrade: Boolean
        get() = preferences.getBoolean(UPGRADE, false)
        set(value) = preferences.edit {
            it.putBoolean(UPGRADE, value)
        }

    /**
     * Removes the key and commits inside the block; after that the getter returns its default of
     * 0.
     */
    fun removeDate() {
        preferences.edit {
            it.remove(DATE).commit()
        }
    }

    fun removeFrequency() {
        preferences.edit {
            it.remove(FREQUENCY).commit()
        }
    }

    fun removeFrequencyToShowVideoAd() {
        preferences.edit {
            it.remove(FREQUENCY_TO_SHOW_VIDEO_AD).commit()
        }
    }

    fun removePushes() {
        preferences.edit {
            it.remove(PUSHES).commit()
        }
    }

    fun removeRewardedItems() {
        preferences.edit {
            it.remove(REWARDED_AD_ITEMS).commit()
        }
    }

    /**
     * Calls that pass a lambda reach this helper because the platform edit() takes no arguments;
     * the inner edit() is the platform one. Changes are written with apply.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    fun isTrialPeriodExpired(): Boolean {
        var value = false
        // Only users flagged by isNotAlvaVexUser can expire; all others always get false.
        if (loginPreferences.isNotAlvaVexUser) {
            // The expiry moves to the last millisecond of its day in the default time zone, so the
            // trial covers the whole expiry day.
            val expiryDate = Calendar.getInstance().apply {
                timeInMillis = loginPreferences.trialExpiryDate
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }.time
            val currentDate = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.time
            // On the expiry day the difference is one day minus 1 ms, so the trial has not
            // expired; on the next day it is -1 ms, so it has.
            val difference = expiryDate.time - currentDate.time
            if (difference < 0) value = true
        }
        return value
    }

    /**
     * Unlike isTrialPeriodExpired, this runs for every user, whatever isNotAlvaVexUser holds.
     */
    fun trialPeriodDaysLeft(): Long {
        val expiryDate = Calendar.getInstance().apply {
            timeInMillis = loginPreferences.trialExpiryDate
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.time
        val currentDate = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
        val difference = expiryDate.time - currentDate.time
        // convert truncates toward zero. Two days before expiry the difference is 3 days minus 1
        // ms, which gives 2. The expiry day and the day after it both give 0, and two days after
        // expiry gives -1.
        return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS)
    }
}
