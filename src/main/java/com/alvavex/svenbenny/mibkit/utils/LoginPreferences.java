package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The signed-in session as the sign-in page handed it over (see AlvavexWebViewClient): token and the
 * URL parameter name it goes under, role, daily push quota, pushes left, trial expiry and ad
 * frequency. The device id survives clear().
 */
public class LoginPreferences {

    private static final String NAME = "login_preferences";
    private static final String SESSION_TOKEN = "session_token";
    private static final String SESSION_TOKEN_KEY = "session_token_key";
    private static final String USER_ROLE = "user_role";
    private static final String MIB_COUNT = "mib_count";
    private static final String MIB_PUSHES_LEFT = "mib_pushes_left";
    private static final String TRIAL_EXPIRY_DATE = "trial_expiry_date";
    private static final String AD_FREQUENCY_COUNT = "ad_frequency_count";
    private static final String EXIT_LOGIN = "exit_login";
    private static final String DEVICE_ID = "device_id";

    private final SharedPreferences mPreferences;

    public LoginPreferences(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Stores a finished sign-in. */
    public void saveSession(String sessionToken, String sessionTokenKey, String userRole, int mibCount,
                            int mibPushesLeft, long trialExpiryDate, int adFrequencyCount) {
        mPreferences.edit()
                .putString(SESSION_TOKEN, sessionToken)
                .putString(SESSION_TOKEN_KEY, sessionTokenKey)
                .putString(USER_ROLE, userRole)
                .putInt(MIB_COUNT, mibCount)
                .putInt(MIB_PUSHES_LEFT, mibPushesLeft)
                .putLong(TRIAL_EXPIRY_DATE, trialExpiryDate)
                .putInt(AD_FREQUENCY_COUNT, adFrequencyCount)
                .apply();
    }

    public String getSessionToken() {
        return mPreferences.getString(SESSION_TOKEN, null);
    }

    public String getSessionTokenKey() {
        return mPreferences.getString(SESSION_TOKEN_KEY, null);
    }

    public String getUserRole() {
        return mPreferences.getString(USER_ROLE, null);
    }

    /** Role "user" is a customer on a trial with a daily push quota. */
    public boolean isNotAlvaVexUser() {
        return "user".equals(getUserRole());
    }

    public int getMibCount() {
        return mPreferences.getInt(MIB_COUNT, 0);
    }

    public int getMibPushesLeft() {
        return mPreferences.getInt(MIB_PUSHES_LEFT, 0);
    }

    /** Trial end in ms since the epoch; 0 when none is stored. */
    public long getTrialExpiryDate() {
        return mPreferences.getLong(TRIAL_EXPIRY_DATE, 0);
    }

    /** Seconds before a rewarded ad is shown. */
    public int getAdFrequencyCount() {
        return mPreferences.getInt(AD_FREQUENCY_COUNT, 0);
    }

    /** A random id made once per installation. */
    public String getDeviceId() {
        String deviceId = mPreferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mPreferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public boolean getExitLogin() {
        return mPreferences.getBoolean(EXIT_LOGIN, false);
    }

    public void saveExitLogin(boolean exitLogin) {
        mPreferences.edit().putBoolean(EXIT_LOGIN, exitLogin).apply();
    }

    public void removeSessionToken() {
        mPreferences.edit().remove(SESSION_TOKEN).apply();
    }

    public void removeSessionTokenKey() {
        mPreferences.edit().remove(SESSION_TOKEN_KEY).apply();
    }

    public void removeUserRole() {
        mPreferences.edit().remove(USER_ROLE).apply();
    }

    /** Signs out: everything but the device id goes. */
    public void clear() {
        String deviceId = getDeviceId();
        mPreferences.edit().clear().putString(DEVICE_ID, deviceId).apply();
    }
}
