package app.task;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import app.imageloader.BitmapDisplayTask;
import app.imageloader.DisplayTaskRunner;
import app.imageloader.ImageDisplayInfo;
import app.imageloader.ImageLoadEngine;
import app.measurement.MeasurementServiceHolder;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzaw;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.utils.L;

/**
 * One Runnable for two unrelated jobs. taskType selects the job, and each field holds the first
 * or the second thing its name says, by job. Other types do nothing.
 */
public final class TaskRunnable implements Runnable {
    public final int taskType;
    public final Object appIdOrEngine;
    public final Object eventNameOrBitmap;
    public final Object eventBundleOrInfo;
    public final Object serviceHolderOrHandler;

    /**
     * Type 0: the holder of the measurement service, the app id, the event name (always "_err") and
     * the event bundle.
     */
    public TaskRunnable(MeasurementServiceHolder serviceHolder, String appId, Bundle eventBundle) {
        this.taskType = 0;
        this.serviceHolderOrHandler = serviceHolder;
        this.appIdOrEngine = appId;
        this.eventNameOrBitmap = "_err";
        this.eventBundleOrInfo = eventBundle;
    }

    /**
     * Type 1: the engine, the bitmap, the display info and the Handler.
     */
    public TaskRunnable(ImageLoadEngine engine, Bitmap bitmap, ImageDisplayInfo info, Handler handler) {
        this.taskType = 1;
        this.appIdOrEngine = engine;
        this.eventNameOrBitmap = bitmap;
        this.eventBundleOrInfo = info;
        this.serviceHolderOrHandler = handler;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                // The timestamp is read from the service clock when run() executes, not when the
                // task is built.
                zzaw event = ((MeasurementServiceHolder) this.serviceHolderOrHandler).service.zzv()
                        .zzz((String) this.appIdOrEngine, (String) this.eventNameOrBitmap, (Bundle) this.eventBundleOrInfo, "auto",
                                ((MeasurementServiceHolder) this.serviceHolderOrHandler).service.zzav().currentTimeMillis(), false, true);
                ((MeasurementServiceHolder) this.serviceHolderOrHandler).service.zzE(Preconditions.checkNotNull(event), (String) this.appIdOrEngine);
                break;
            case 1:
                L.d("PostProcess image before displaying [%s]", ((ImageDisplayInfo) this.eventBundleOrInfo).cacheKey);
                // Post-processing runs on this thread before display. The processed bitmap is then
                // reported as loaded from the memory cache.
                Bitmap processedBitmap = ((ImageDisplayInfo) this.eventBundleOrInfo).options.getPostProcessor().process((Bitmap) this.eventNameOrBitmap);
                DisplayTaskRunner.runTask(new BitmapDisplayTask(processedBitmap, (ImageDisplayInfo) this.eventBundleOrInfo, (ImageLoadEngine) this.appIdOrEngine, LoadedFrom.MEMORY_CACHE), ((ImageDisplayInfo) this.eventBundleOrInfo).options.isSyncLoading(), (Handler) this.serviceHolderOrHandler, (ImageLoadEngine) this.appIdOrEngine);
                break;
        }
    }
}
