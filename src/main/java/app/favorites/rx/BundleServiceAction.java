/*
 * Rx subscription action that, when an Observable built from it is subscribed, hands its stored
 * bundle, service and the subscriber to a static handler on one of two FavoritesService classes.
 * The service must be an instance of the class that kind selects, and the subscriber an rx
 * Subscriber, or the casts throw ClassCastException.
 */
package app.favorites.rx;

import android.app.Service;
import android.os.Bundle;

import com.alvavex.designd.favorites.service.FavoritesService;

import rx.Observable;
import rx.Subscriber;

public final class BundleServiceAction implements Observable.OnSubscribe {

    /**
     * Fixed at construction; only 0 picks the first handler.
     */
    public final int kind;
    public final Bundle bundle;
    public final Service service;

    public BundleServiceAction(Bundle bundle, Service service, int kind) {
        this.kind = kind;
        this.bundle = bundle;
        this.service = service;
    }

    @Override
    public final void call(Object subscriber) {
        // kind 0 targets the designd service, any other value the applib service
        switch (kind) {
            case 0:
                FavoritesService.handleBundleRequest(bundle, (FavoritesService) service, (Subscriber) subscriber);
                return;
            default:
                com.alvavex.svenbenny.applib.services.FavoritesService.handleBundleSubscription(bundle,
                        (com.alvavex.svenbenny.applib.services.FavoritesService) service, (Subscriber) subscriber);
                return;
        }
    }
}
