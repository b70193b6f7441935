/*
 * Answers whether an issue is bookmarked, using a database helper held in the companion object.
 * Call getInstance first: only its first call builds the singleton and helper, and a null context
 * there leaves the helper null, so isIssueFavorite then always returns false.
 */
package com.alvavex.svenbenny.applib.util

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment

import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper

import java.io.File

@SuppressLint("StaticFieldLeak")
class FavoriteIssueDBManager(context: Context?) {

    companion object {
        private var instance: FavoriteIssueDBManager? = null
        private var dbHelper: FavoritesDatabaseHelper? = null
        private var database: SQLiteDatabase? = null



        /**
         * Synchronized so two threads cannot both see a null instance and each build a helper.
         */
        @Synchronized
        fun getInstance(context: Context?): FavoriteIssueDBManager {
            if (instance == null) {
                instance =
                        FavoriteIssueDBManager(context)
                dbHelper = context?.let { FavoritesDatabaseHelper(it) }
                database = dbHelper?.writableDatabase
            }
            return instance!!
        }

    }

    /**
     * Checks if the issue specified by `issueId` is set as a favorite
     */
    fun isIssueFavorite(context: Context?, issueId: String): Boolean {
        var isFavorite = false
        val selectQuery = "select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " + FavoritesDatabaseHelper.COLUMN_TYPE + " = ?" +
                " and " + FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
        // The first value matches the type column against "1"; the second is the issue's full
        // path, so issueId "42" becomes the downloads directory plus /my_issues/42, or
        // "null/my_issues/42" when context is null.
        val values = arrayOf(
                "1",
                (context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).toString() + File.separator + "my_issues" + File.separator + issueId
        )
        var c: Cursor? = null
        if (dbHelper != null) {
            val readableDatabase = dbHelper?.readableDatabase
            if (readableDatabase != null) {
                c = readableDatabase.rawQuery(selectQuery, values)
            }
        }
        if (c != null) {
            // True only when at least one row matched.
            isFavorite = c.moveToFirst()
            c.close()
        }
        return isFavorite
    }

    fun destroy() {
        if (dbHelper != null) dbHelper?.close()
    }
}
