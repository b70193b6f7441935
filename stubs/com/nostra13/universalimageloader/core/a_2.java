// Stand-in for an R8 outline helper the shrunk build left behind (no library holds it): runs a display task now, on the engine or on a handler.
package com.nostra13.universalimageloader.core;

import android.os.Handler;

import app.imageloader.ImageLoadEngine;

public final class a_2 {
    public static void l(Runnable task, boolean sync, Handler handler, ImageLoadEngine engine) {
        if (sync) {
            task.run();
        } else if (handler == null) {
            engine.fireCallback(task);
        } else {
            handler.post(task);
        }
    }
}
