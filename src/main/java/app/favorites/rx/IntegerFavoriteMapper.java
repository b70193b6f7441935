/*
 * Rx mapping function that turns a boxed Integer id into whatever the matching FavoritesService
 * factory returns for it. Two shared instances cover kind 0 and kind 1; input that is not an
 * Integer fails the cast with ClassCastException.
 */
package app.favorites.rx;

import com.alvavex.designd.favorites.service.FavoritesService;

import rx.functions.Func1;

public final class IntegerFavoriteMapper implements Func1 {

    public static final IntegerFavoriteMapper favoritesIdMapper = new IntegerFavoriteMapper(0);
    public static final IntegerFavoriteMapper applibIdMapper = new IntegerFavoriteMapper(1);

    public final int kind;

    public IntegerFavoriteMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object call(Object id) {
        // kind 0 targets the designd service, any other value the applib service
        switch (kind) {
            case 0:
                return FavoritesService.fromInteger((Integer) id);
            default:
                return com.alvavex.svenbenny.applib.services.FavoritesService.fromIntegerId((Integer) id);
        }
    }
}
