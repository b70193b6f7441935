package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;

import java.io.File;
import java.util.Map;

/**
 * Small helpers shared by mibkit and the apps.
 */
public class MIBUtils {

    /** True on an Amazon (Kindle) device. */
    public static boolean isKindle() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True on Android 5.x (Lollipop, API 21 and 22). */
    public static boolean isVersionLollipop() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** Adds each entry with a value to the URL's query. */
    public static String addPostEntriesToUrl(String url, Map<String, String> entries) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /** Writes a presence byte and, for a value, its name. */
    public static void checkAndWriteEnum(Enum<?> value, Parcel dest) {
        if (value != null) {
            dest.writeByte((byte) 1);
            dest.writeString(value.name());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /** Moves a file, replacing the target. */
    public static boolean renameFile(File from, File to) {
        if (to.exists()) {
            to.delete();
        }
        to.getParentFile().mkdirs();
        return from.renameTo(to);
    }

    /** Deletes a file or a folder with all it holds. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
