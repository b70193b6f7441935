package com.alvavex.designd.favorites.service;

import android.os.Bundle;

import rx.Subscriber;

/**
 * The reader's favourites service: the applib bookmarks service under the app's own names.
 */
public class FavoritesService extends com.alvavex.svenbenny.applib.services.FavoritesService {

    /** Adds the bookmark of the request; emits its row id. */
    public static void handleBundleRequest(Bundle request, FavoritesService service, Subscriber subscriber) {
        handleBundleSubscription(request, service, subscriber);
    }

    /** Removes the bookmark of the request; emits how many rows were removed. */
    public static void handleServiceRequest(FavoritesService service, Bundle request, Subscriber subscriber) {
        handleServiceSubscription(service, request, subscriber);
    }

    public static Boolean fromLong(Long id) {
        return fromLongId(id);
    }

    public static Boolean fromInteger(Integer removed) {
        return fromIntegerId(removed);
    }
}
