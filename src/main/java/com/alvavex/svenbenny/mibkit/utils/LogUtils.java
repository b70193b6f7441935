package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Logging front for mibkit and the apps: debug, verbose and info lines are written only while
 * {@link #LOG} is on (the debug-mode setting); warnings and errors always.
 */
public class LogUtils {
    public static boolean LOG = false;

    public static void v(String tag, String msg) {
        if (LOG) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (LOG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (LOG) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
