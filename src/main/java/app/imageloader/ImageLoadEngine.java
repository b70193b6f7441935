/*
 * Holds the single cache key each target currently expects. prepareDisplayTaskFor writes it,
 * getLoadingUriForView reads it for BitmapDisplayTask's check, and cancelDisplayTaskFor drops it.
 * Callbacks without a handler run on the executor passed in.
 */
package app.imageloader;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Tracks which image each target is waiting for and runs display callbacks that have no handler.
 */
public final class ImageLoadEngine {
    private final Executor callbackExecutor;
    /**
     * Keyed by ImageAware id, so a newer prepare for the same target overwrites the older key.
     * Synchronized because display tasks may run on the caller's thread, a handler or the
     * executor.
     */
    private final Map<Integer, String> cacheKeysForTargets = Collections.synchronizedMap(new HashMap<>());

    public ImageLoadEngine(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    public void fireCallback(Runnable runnable) {
        callbackExecutor.execute(runnable);
    }

    public void prepareDisplayTaskFor(ImageAware imageAware, String cacheKey) {
        cacheKeysForTargets.put(imageAware.getId(), cacheKey);
    }

    public String getLoadingUriForView(ImageAware imageAware) {
        return cacheKeysForTargets.get(imageAware.getId());
    }

    public void cancelDisplayTaskFor(ImageAware imageAware) {
        cacheKeysForTargets.remove(imageAware.getId());
    }
}
