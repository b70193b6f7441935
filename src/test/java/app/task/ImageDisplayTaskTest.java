/*
 * Runs TaskRunnable twice on one ImageView to check that a loaded bitmap is post-processed and
 * shown while the view still waits for that image, and dropped once the view waits for another.
 * The engine's executor runs tasks on the calling thread and the first run has no handler, so it
 * finishes inline; the second run gets a main-looper handler, so the looper must be idled before
 * checking.
 */
package app.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import app.imageloader.ImageDisplayInfo;
import app.imageloader.ImageLoadEngine;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageDisplayTaskTest {
    @Test
    public void postProcessesThenDisplaysUnlessTheViewWaitsForAnotherImage() {
        Bitmap loaded = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap processed = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageViewAware target = new ImageViewAware(view);
        List<String> told = new ArrayList<>();
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override public void onLoadingComplete(String uri, View v, Bitmap bitmap) { told.add("complete " + uri); }
            @Override public void onLoadingCancelled(String uri, View v) { told.add("cancelled " + uri); }
        };
        // The processor swaps the 4x4 loaded bitmap for the 2x2 one, so the identity check below
        // shows it ran.
        DisplayImageOptions options = new DisplayImageOptions.Builder().postProcessor(bitmap -> processed).build();
        ImageDisplayInfo info = new ImageDisplayInfo("file:///a.png", "a.png_4x4", target, new ImageDisplayInfo.Options(options, false), listener);
        ImageLoadEngine engine = new ImageLoadEngine(Runnable::run);

        // Marks the view as waiting for the key "a.png_4x4", which matches the info's key, so the
        // first run displays.
        engine.prepareDisplayTaskFor(target, "a.png_4x4");
        new TaskRunnable(engine, loaded, info, null).run();
        assertSame(processed, ((BitmapDrawable) view.getDrawable()).getBitmap());
        // Displaying also clears the view's pending entry.
        assertNull(engine.getLoadingUriForView(target));

        view.setImageDrawable(null);
        // The view now waits for another key, so the second run cancels: nothing is drawn and the
        // listener hears onLoadingCancelled.
        engine.prepareDisplayTaskFor(target, "b.png_4x4");
        new TaskRunnable(engine, loaded, info, new Handler(Looper.getMainLooper())).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        assertEquals(List.of("complete file:///a.png", "cancelled file:///a.png"), told);
    }
}
