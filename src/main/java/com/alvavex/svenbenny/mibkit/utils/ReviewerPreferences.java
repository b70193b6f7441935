/*
 * Stores the reviewer app's flags and counters in one private SharedPreferences file, read and
 * written through static methods. getInstance binds the shared static store from a context; every
 * getter and setter afterwards uses that one binding, and the returned instance holds no state of
 * its own. Each value has a get and save pair over a fixed key, reading false or 0 when nothing
 * has been saved yet.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reviewer app's push and login state. getInstance(context) must run before the static getters
 * and setters.
 */
public class ReviewerPreferences {

    /**
     * Name of the preferences file; the keys below are entries in it, and changing any of these
     * strings leaves values saved under the old string unread.
     */
    private static final String NAME = "reviewer_preferences";
    private static final String PUSH_STATE = "push_state";
    private static final String PUSH_STATE_LOG_OUT = "push_state_log_out";
    private static final String LOGIN_SKIP_STATE = "login_skip_state";
    private static final String MIB_IMPORT_ENABLE = "mib_import_enable";
    private static final String IMPORT_STATE_LOGIN = "import_state_login";
    private static final String SHOW_LOGIN_ALERT = "show_login_alert";
    private static final String MIB_IMPORT_URL_STATE = "mib_import_url_state";
    private static final String MIB_PUSH_ALLOWED_STATE = "mib_push_allowed_state";
    private static final String TRIAL_PERIOD_EXPIRED = "trial_period_expired";

    /**
     * Has no fields; all state lives in sPreferences, so every caller shares the same store.
     */
    private static final ReviewerPreferences sInstance = new ReviewerPreferences();
    private static SharedPreferences sPreferences;

    private ReviewerPreferences() {
    }

    /** Binds the store to the application's preferences; each call binds again. */
    public static ReviewerPreferences getInstance(Context context) {
        // The application context is taken so the static field doesn't keep a shorter-lived
        // context such as an Activity alive; binding again with the same name and mode reaches the
        // same stored data.
        sPreferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        return sInstance;
    }

    /** Pushes counted today. */
    public static int getPushState() {
        // 0 until savePushState has stored a value.
        return sPreferences.getInt(PUSH_STATE, 0);
    }

    public static void savePushState(int pushState) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        sPreferences.edit().putInt(PUSH_STATE, pushState).apply();
    }

    /** The server ended the session (an event answered 401). */
    public static boolean getPushStateLogOut() {
        return sPreferences.getBoolean(PUSH_STATE_LOG_OUT, false);
    }

    public static void savePushStateLogOut(boolean loggedOut) {
        sPreferences.edit().putBoolean(PUSH_STATE_LOG_OUT, loggedOut).apply();
    }

    public static boolean getLoginSkipState() {
        return sPreferences.getBoolean(LOGIN_SKIP_STATE, false);
    }

    public static void saveLoginSkipState(boolean skipped) {
        sPreferences.edit().putBoolean(LOGIN_SKIP_STATE, skipped).apply();
    }

    public static boolean getMibImportEnable() {
        return sPreferences.getBoolean(MIB_IMPORT_ENABLE, false);
    }

    public static void saveMibImportEnable(boolean enable) {
        sPreferences.edit().putBoolean(MIB_IMPORT_ENABLE, enable).apply();
    }

    public static int getImportStateLogin() {
        return sPreferences.getInt(IMPORT_STATE_LOGIN, 0);
    }

    public static void saveImportStateLogin(int state) {
        sPreferences.edit().putInt(IMPORT_STATE_LOGIN, state).apply();
    }

    public static boolean getShowLoginAlert() {
        return sPreferences.getBoolean(SHOW_LOGIN_ALERT, false);
    }

    public static void saveShowLoginAlert(boolean show) {
        sPreferences.edit().putBoolean(SHOW_LOGIN_ALERT, show).apply();
    }

    public static boolean getMibImportUrlState() {
        return sPreferences.getBoolean(MIB_IMPORT_URL_STATE, false);
    }

    public static void saveMibImportUrlState(boolean state) {
        sPreferences.edit().putBoolean(MIB_IMPORT_URL_STATE, state).apply();
    }

    public static boolean getMibPushAllowedState() {
        return sPreferences.getBoolean(MIB_PUSH_ALLOWED_STATE, false);
    }

    public static void saveMibPushAllowedState(boolean state) {
        sPreferences.edit().putBoolean(MIB_PUSH_ALLOWED_STATE, state).apply();
    }

    public static boolean isTrialPeriodExpired() {
        return sPreferences.getBoolean(TRIAL_PERIOD_EXPIRED, false);
    }

    public static void saveTrialPeriodExpired(boolean expired) {
        sPreferences.edit().putBoolean(TRIAL_PERIOD_EXPIRED, expired).apply();
    }
}
