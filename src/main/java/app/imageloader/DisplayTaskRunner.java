package app.imageloader;

import android.os.Handler;

/**
 * Runs a display task now, on the engine or on a handler, as Universal-Image-Loader's
 * LoadAndDisplayImageTask.runTask does (package-private in the library).
 */
public final class DisplayTaskRunner {
    public static void runTask(Runnable task, boolean sync, Handler handler, ImageLoadEngine engine) {
        if (sync) {
            task.run();
        } else if (handler == null) {
            engine.fireCallback(task);
        } else {
            handler.post(task);
        }
    }
}
