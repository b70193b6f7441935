/*
 * Runs favorite actions against two favorites services created by Robolectric and checks the
 * boolean each mapper makes of the result. For each service the same bundle goes through one
 * BundleServiceAction and then two ServiceBundleAction calls, expected to map to true, true,
 * false.
 */
package app.favorites.rx;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.os.Bundle;

import com.alvavex.designd.favorites.service.FavoritesService;
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FavoriteMappersTest {
    /**
     * single fails unless the observable emits exactly one item, so each action must produce
     * exactly one result.
     */
    private static Object first(Observable<?> observable) {
        return observable.toBlocking().single();
    }

    @Test
    public void addAndRemoveMapToWhetherTheyHappenedForBothServices() {
        Bundle request = new Bundle();
        request.putString(FavoritesDatabaseHelper.COLUMN_TYPE, "issue");
        request.putString(FavoritesDatabaseHelper.COLUMN_ISSUE_ID, "42");
        Service reader = Robolectric.buildService(FavoritesService.class).create().get();
        Service applib = Robolectric.buildService(com.alvavex.svenbenny.applib.services.FavoritesService.class).create().get();

        // The repeated ServiceBundleAction on the same request must map to false while the first
        // maps to true; the test's name reads these as removals, the first finding the favorite
        // and the repeat finding none.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(
                first(Observable.create(new BundleServiceAction(request, reader, 0)).map(LongFavoriteMapper.favoritesMapper)),
                first(Observable.create(new ServiceBundleAction(reader, request, 0)).map(IntegerFavoriteMapper.favoritesIdMapper)),
                first(Observable.create(new ServiceBundleAction(reader, request, 0)).map(IntegerFavoriteMapper.favoritesIdMapper))));
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(
                first(Observable.create(new BundleServiceAction(request, applib, 1)).map(LongFavoriteMapper.applibMapper)),
                first(Observable.create(new ServiceBundleAction(applib, request, 1)).map(IntegerFavoriteMapper.applibIdMapper)),
                first(Observable.create(new ServiceBundleAction(applib, request, 1)).map(IntegerFavoriteMapper.applibIdMapper))));
        // Called directly with no service, so only the mapping of -1 is checked here.
        assertEquals(false, LongFavoriteMapper.applibMapper.call(-1L));
    }
}
