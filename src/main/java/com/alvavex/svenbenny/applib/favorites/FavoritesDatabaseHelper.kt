package com.alvavex.svenbenny.applib.favorites

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The favourites database: its bookmarks table holds one row a bookmark, of a type ("1" for an
 * issue) and the issue it marks.
 */
class FavoritesDatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table " + TABLE_BOOKMARKS + " (" + COLUMN_ID + " integer primary key autoincrement, " +
                COLUMN_TYPE + " text not null, " + COLUMN_ISSUE_ID + " text not null)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val DATABASE_NAME = "favorites.db"
        private const val DATABASE_VERSION = 1
        const val TABLE_BOOKMARKS = "bookmarks"
        const val COLUMN_ID = "_id"
        const val COLUMN_TYPE = "type"
        const val COLUMN_ISSUE_ID = "issue_id"
    }
}
