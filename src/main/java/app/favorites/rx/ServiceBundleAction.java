/*
 * Rx subscription action like BundleServiceAction but taking the service first: on subscribe it
 * passes service, bundle and subscriber to the handler of the FavoritesService class that kind
 * selects. The stored service must be an instance of that class, or the cast throws
 * ClassCastException.
 */
package app.favorites.rx;

import android.app.Service;
import android.os.Bundle;

import com.alvavex.designd.favorites.service.FavoritesService;

import rx.Observable;
import rx.Subscriber;

public final class ServiceBundleAction implements Observable.OnSubscribe {

    /**
     * Fixed at construction; only 0 picks the first handler.
     */
    public final int kind;
    public final Service service;
    public final Bundle bundle;

    public ServiceBundleAction(Service service, Bundle bundle, int kind) {
        this.kind = kind;
        this.service = service;
        this.bundle = bundle;
    }

    @Override
    public final void call(Object subscriber) {
        // kind 0 targets the designd service, any other value the applib service
        switch (kind) {
            case 0:
                FavoritesService.handleServiceRequest((FavoritesService) service, bundle, (Subscriber) subscriber);
                return;
            default:
                com.alvavex.svenbenny.applib.services.FavoritesService.handleServiceSubscription(
                        (com.alvavex.svenbenny.applib.services.FavoritesService) service, bundle, (Subscriber) subscriber);
                return;
        }
    }
}
