/*
 * Checks that an issue bookmark stored through FavoritesService's static handlers is then reported
 * as a favourite by FavoriteIssueDBManager, and that it stops being one after removal. The
 * bookmark Bundle carries a type and an issue id, and the id is a path under the app's external
 * downloads folder that ends in the issue number, while the manager is queried with just that
 * number. Each handler reports its result to an RxJava TestSubscriber, and
 * FavoritesService.fromLong or fromInteger turns the emitted value into a success flag.
 */
package com.alvavex.svenbenny.applib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;


import com.alvavex.designd.favorites.service.FavoritesService;
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FavoriteIssueDBManagerTest {

    @Test
    public void aStoredIssueBookmarkIsAFavouriteUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        FavoritesService service = Robolectric.buildService(FavoritesService.class).create().get();
        Bundle bookmark = new Bundle();
        bookmark.putString(FavoritesDatabaseHelper.COLUMN_TYPE, "1");
        // The stored id is the full download path. The assertions below expect a lookup by "42" to
        // find it and a lookup by "43" to find nothing.
        bookmark.putString(FavoritesDatabaseHelper.COLUMN_ISSUE_ID,
                context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + "my_issues" + File.separator + "42");
        TestSubscriber<Object> added = new TestSubscriber<>();
        FavoritesService.handleBundleRequest(bookmark, service, added);
        added.assertCompleted();
        // The add handler emits a Long, and fromLong maps it to true on success.
        assertTrue(FavoritesService.fromLong((Long) added.getOnNextEvents().get(0)));

        FavoriteIssueDBManager manager = FavoriteIssueDBManager.Companion.getInstance(context);
        assertTrue(manager.isIssueFavorite(context, "42"));
        assertFalse(manager.isIssueFavorite(context, "43"));

        TestSubscriber<Object> removed = new TestSubscriber<>();
        // The same Bundle passed to handleServiceRequest removes the bookmark. It emits the
        // Integer 1, which is the count the test expects.
        FavoritesService.handleServiceRequest(service, bookmark, removed);
        assertEquals(1, removed.getOnNextEvents().get(0));
        assertTrue(FavoritesService.fromInteger((Integer) removed.getOnNextEvents().get(0)));
        assertFalse(manager.isIssueFavorite(context, "42"));
        // Zero maps to false.
        assertFalse(FavoritesService.fromInteger(0));
    }
}
