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
import com.google.android.gms.measurement.internal.zzll;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.utils.L;

/**
 * One Runnable for two unrelated jobs. taskType selects the job, and the meaning of param1 to
 * param3 and owner depends on it. Other types do nothing.
 */
public final class TaskRunnable implements Runnable {
    public final int taskType;
    public final Object param1;
    public final Object param2;
    public final Object param3;
    public final Object owner;

    /**
     * Type 0: owner holds the measurement service, param1 the name, param2 is always "_err",
     * param3 the bundle.
     */
    public TaskRunnable(MeasurementServiceHolder nullValueRef, String variableName, Bundle eventBundle) {
        this.taskType = 0;
        this.owner = nullValueRef;
        this.param1 = variableName;
        this.param2 = "_err";
        this.param3 = eventBundle;
    }

    /**
     * Type 1: param1 is the engine, param2 the bitmap, param3 the display info, owner the Handler.
     */
    public TaskRunnable(ImageLoadEngine displayListener, Bitmap bitmap, ImageDisplayInfo cancelInfo, Handler loadingEngine) {
        this.taskType = 1;
        this.param1 = displayListener;
        this.param2 = bitmap;
        this.param3 = cancelInfo;
        this.owner = loadingEngine;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0:
                // The timestamp is read from the service clock when run() executes, not when the
                // task is built.
                zzaw event = ((zzll) ((MeasurementServiceHolder) this.owner).service).zzv()
                        .zzz((String) this.param1, (String) this.param2, (Bundle) this.param3, "auto",
                                ((zzll) ((MeasurementServiceHolder) this.owner).service).zzav().currentTimeMillis(), false, true);
                ((zzll) ((MeasurementServiceHolder) this.owner).service).zzE(Preconditions.checkNotNull(event), (String) this.param1);
                break;
            case 1:
                L.d("PostProcess image before displaying [%s]", ((ImageDisplayInfo) this.param3).cacheKey);
                // Post-processing runs on this thread before display. The processed bitmap is then
                // reported as loaded from the memory cache.
                Bitmap processedBitmap = ((ImageDisplayInfo) this.param3).options.getPostProcessor().process((Bitmap) this.param2);
                DisplayTaskRunner.runTask(new BitmapDisplayTask(processedBitmap, (ImageDisplayInfo) this.param3, (ImageLoadEngine) this.param1, LoadedFrom.MEMORY_CACHE), ((ImageDisplayInfo) this.param3).options.isSyncLoading(), (Handler) this.owner, (ImageLoadEngine) this.param1);
                break;
        }
    }
}
