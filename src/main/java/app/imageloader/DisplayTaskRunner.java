// Stand-in for an R8 outline helper the shrunk build left behind (no library holds it): runs a display task now, on the engine or on a handler.
package app.imageloader;

import android.os.Handler;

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
