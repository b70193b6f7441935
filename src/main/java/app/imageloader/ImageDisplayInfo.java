package app.imageloader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * One image load as its display task sees it: the uri and memory-cache key, the target, the options
 * and the listener to tell.
 */
public final class ImageDisplayInfo {
    public final String uri;
    public final String cacheKey;
    public final ImageAware imageAware;
    public final Options options;
    public final ImageLoadingListener listener;

    public ImageDisplayInfo(String uri, String cacheKey, ImageAware imageAware, Options options, ImageLoadingListener listener) {
        this.uri = uri;
        this.cacheKey = cacheKey;
        this.imageAware = imageAware;
        this.options = options;
        this.listener = listener;
    }

    /**
     * The display options and whether the load runs synchronously on the caller's thread.
     */
    public static final class Options {
        public final DisplayImageOptions display;
        public final boolean syncLoading;

        public Options(DisplayImageOptions display, boolean syncLoading) {
            this.display = display;
            this.syncLoading = syncLoading;
        }

        public BitmapProcessor getPostProcessor() {
            return display.getPostProcessor();
        }

        public boolean isSyncLoading() {
            return syncLoading;
        }
    }
}
