/*
 * Checks the target before drawing. The target must not be collected, and its entry in
 * ImageLoadEngine's per-target key map must still equal this task's cache key. Otherwise it
 * reports a cancellation. On success it draws through the displayer from the display options,
 * removes the target's entry, and only then reports completion.
 */
package app.imageloader;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.utils.L;

/**
 * Shows a loaded bitmap in its target unless the target was collected or now waits for another
 * image; then tells the listener.
 */
public final class BitmapDisplayTask implements Runnable {
    private final Bitmap bitmap;
    private final ImageDisplayInfo info;
    private final ImageLoadEngine engine;
    private final LoadedFrom loadedFrom;

    public BitmapDisplayTask(Bitmap bitmap, ImageDisplayInfo info, ImageLoadEngine engine, LoadedFrom loadedFrom) {
        this.bitmap = bitmap;
        this.info = info;
        this.engine = engine;
        this.loadedFrom = loadedFrom;
    }

    @Override
    public void run() {
        // A target with no entry in the engine makes getLoadingUriForView return null, and equals
        // then fails. So a second run for an already displayed target is also treated as
        // cancelled.
        if (info.imageAware.isCollected() || !info.cacheKey.equals(engine.getLoadingUriForView(info.imageAware))) {
            L.d("ImageAware is reused or collected. Task is cancelled. [%s]", info.cacheKey);
            info.listener.onLoadingCancelled(info.uri, info.imageAware.getWrappedView());
            return;
        }
        L.d("Display image in ImageAware (loaded from %1$s) [%2$s]", loadedFrom, info.cacheKey);
        info.options.display.getDisplayer().display(bitmap, info.imageAware, loadedFrom);
        // Removing the entry means any later task for this target is cancelled unless
        // prepareDisplayTaskFor registers a key again.
        engine.cancelDisplayTaskFor(info.imageAware);
        info.listener.onLoadingComplete(info.uri, info.imageAware.getWrappedView(), bitmap);
    }
}
