package com.alvavex.svenbenny.applib.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;

import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper;

import rx.Subscriber;

/**
 * Keeps the bookmarks of the favourites database. A request bundle names the bookmark by its
 * {@link FavoritesDatabaseHelper#COLUMN_TYPE} and {@link FavoritesDatabaseHelper#COLUMN_ISSUE_ID}.
 */
public class FavoritesService extends Service {

    private FavoritesDatabaseHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new FavoritesDatabaseHelper(this);
    }

    @Override
    public void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Adds the bookmark of the request; emits its row id (-1 when it could not be stored). */
    @SuppressWarnings("unchecked")
    public static void handleBundleSubscription(Bundle request, FavoritesService service, Subscriber subscriber) {
        try {
            ContentValues values = new ContentValues();
            values.put(FavoritesDatabaseHelper.COLUMN_TYPE, request.getString(FavoritesDatabaseHelper.COLUMN_TYPE));
            values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_ID, request.getString(FavoritesDatabaseHelper.COLUMN_ISSUE_ID));
            long id = service.dbHelper.getWritableDatabase().insert(FavoritesDatabaseHelper.TABLE_BOOKMARKS, null, values);
            subscriber.onNext(id);
            subscriber.onCompleted();
        } catch (SQLException e) {
            subscriber.onError(e);
        }
    }

    /** Removes the bookmark of the request; emits how many rows were removed. */
    @SuppressWarnings("unchecked")
    public static void handleServiceSubscription(FavoritesService service, Bundle request, Subscriber subscriber) {
        try {
            int removed = service.dbHelper.getWritableDatabase().delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS,
                    FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " + FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?",
                    new String[]{request.getString(FavoritesDatabaseHelper.COLUMN_TYPE),
                            request.getString(FavoritesDatabaseHelper.COLUMN_ISSUE_ID)});
            subscriber.onNext(removed);
            subscriber.onCompleted();
        } catch (SQLException e) {
            subscriber.onError(e);
        }
    }

    /** Whether a bookmark was stored, from the row id an add emitted. */
    public static Boolean fromLongId(Long id) {
        return id != null && id != -1L;
    }

    /** Whether a bookmark was removed, from the row count a removal emitted. */
    public static Boolean fromIntegerId(Integer removed) {
        return removed != null && removed > 0;
    }
}
