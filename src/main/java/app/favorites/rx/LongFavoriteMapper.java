/*
 * Rx mapping function that turns a boxed Long id into whatever the matching FavoritesService
 * factory returns for it. Two shared instances cover kind 0 and kind 1; input that is not a Long
 * fails the cast with ClassCastException.
 */
package app.favorites.rx;

import com.alvavex.designd.favorites.service.FavoritesService;

import rx.functions.Func1;

public final class LongFavoriteMapper implements Func1 {

    public static final LongFavoriteMapper favoritesMapper = new LongFavoriteMapper(0);
    public static final LongFavoriteMapper applibMapper = new LongFavoriteMapper(1);

    public final int kind;

    public LongFavoriteMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object call(Object id) {
        // kind 0 targets the designd service, any other value the applib service
        switch (kind) {
            case 0:
                return FavoritesService.fromLong((Long) id);
            default:
                return com.alvavex.svenbenny.applib.services.FavoritesService.fromLongId((Long) id);
        }
    }
}
