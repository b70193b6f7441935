/*
 * Runs the app as one long test. run starts the local servers, resolves and starts the launcher
 * Activity, then loops: it idles the main looper and passes each Intent the app started to start.
 * start keeps a deque of ActivityControllers whose head is the resumed Activity. It either pauses
 * and stops the head before building a new Activity, or, when the Intent carries a reorder,
 * clear-top or single-top flag, brings an existing instance of the same class forward. After each
 * pass, dropFinished tears down finishing Activities, and showForeground compares the top Activity
 * and the showing dialog with those last seen, so show prints and renders a window only when it
 * changed.
 */
package com.alvavex.designd.reviewer.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.FulfillmentStandIn;
import standin.RemoteConfigStandIn;
import standin.TrackingStandIn;

/**
 * The start: boots the app under Robolectric as Android does (the manifest's Application, then its
 * launcher Activity), keeps the main looper turning for {@code -Dstart.seconds} (default 60) so the push
 * server takes pushes from this machine (the app's servers run as the stand-ins of stubs/standin), starts the Activities the app asks for, and each time the
 * foreground window changes prints the texts it shows and saves a PNG of it under target/screens/.
 * It does the host's part only: it taps nothing. Run with {@code mvn -Pstart test} (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewerHost {
    /**
     * Back stack whose head is the top Activity; push and peek both use the head, so for-each
     * iteration in start and dropFinished runs from top to bottom.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File screens = new File("target/screens");
    /**
     * The Activity and dialog last handed to show, compared by identity on the next pass to detect
     * a change.
     */
    private Activity foreground;
    private Dialog foregroundDialog;
    /**
     * Counts saved screenshots and prefixes each PNG name, so files sort in capture order, e.g.
     * the third is 03-MainActivity.png; it is bumped only when a bitmap is actually saved.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's servers, as stand-ins on this machine (README)
        TrackingStandIn.startBoth(3);   // an interstitial every third push, within a trial's daily quota
        // Port 8089 is fixed; the second argument asks NanoHTTPD to run its listener as a daemon
        // thread, so it does not keep the JVM alive after the test.
        new FulfillmentStandIn(8089).start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        Map<String, String> remoteConfig = new HashMap<>();   // -Dremoteconfig.<parameter>=<value>
        for (String name : System.getProperties().stringPropertyNames()) {
            // 13 is the length of "remoteconfig.", so -Dremoteconfig.x=1 puts x → 1 into the map.
            if (name.startsWith("remoteconfig.")) remoteConfig.put(name.substring(13), System.getProperty(name));
        }
        RemoteConfigStandIn.startRouted(remoteConfig);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first launcher match; get(0) throws if the manifest declares no launcher
        // Activity.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Gives the Intent an explicit component, so start skips resolution for it.
        launcher.setClassName(app, info.activityInfo.name);
        start(launcher);
        screens.mkdirs();
        long end = System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(Long.getLong("start.seconds", 60));
        System.out.println("[host] running " + info.activityInfo.name + " until "
                + new java.util.Date(end));
        while (System.currentTimeMillis() < end) {
            // Runs main-looper work due within 50 ms of simulated time, so posted and delayed
            // callbacks fire while the wall-clock loop runs.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent next;
            // Drains, in order, every Intent started since the last pass; an Intent started during
            // start's setup is queued too and picked up by this same loop.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
            }
            dropFinished();
            showForeground();
            // A real sleep, so the loop does not spin and server threads get time to answer.
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        // An Intent without a component is resolved against this app's package manager; if nothing
        // here handles it, it is only logged.
        if (intent.getComponent() == null) {
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (target == null) {
                System.out.println("[host] no Activity here for " + intent);   // another app's, e.g. a browser
                return;
            }
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(intent.getComponent().getClassName());
        // An existing instance of the target class is reused only when one of these three flags is
        // set; otherwise a new instance is pushed even if one is already on the stack.
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == type && (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
                // Moves the found controller to the head, then delivers the Intent through
                // newIntent and resumes it; returning at once keeps the for-each from seeing the
                // modified deque.
                stack.remove(c);
                if (!stack.isEmpty()) stack.peek().pause();
                stack.push(c);
                c.newIntent(intent).resume();
                return;
            }
        }
        // The covered Activity is paused and stopped before setup takes the new one through
        // create, start and resume.
        if (!stack.isEmpty()) stack.peek().pause().stop();
        System.out.println("[host] starting " + type.getName());
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void dropFinished() {
        boolean top = true;
        // Iterates over a copy so entries can be removed mid-loop; top is true only for the head,
        // so only a finishing top Activity restarts and resumes the one it uncovers.
        for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
            if (c.get().isFinishing()) {
                stack.remove(c);
                // Takes the finishing Activity through the rest of its lifecycle so its onDestroy
                // runs.
                c.pause().stop().destroy();
                if (top && !stack.isEmpty()) stack.peek().restart().resume();
            }
            top = false;
        }
    }

    /** Shows the top Activity when it changes, then the dialog over it when one opens or closes. */
    private void showForeground() throws Exception {
        Activity activity = stack.isEmpty() ? null : stack.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, which lets the check below notice that it closed.
        if (dialog != null && !dialog.isShowing()) dialog = null;
        // The Activity is shown again when it changed or when a dialog over it has just closed;
        // e.g. dismissing a dialog over MainActivity prints MainActivity's window again.
        if (activity != null && (activity != foreground || (dialog == null && foregroundDialog != null))) {
            show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        }
        // A newly opened dialog is shown on its own window after the Activity's.
        if (dialog != null && dialog != foregroundDialog) {
            show(dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
        }
        // Recorded even when nothing was shown, so an unchanged screen prints nothing on the next
        // pass.
        foreground = activity;
        foregroundDialog = dialog;
    }

    private void show(String name, View window) throws Exception {
        StringBuilder texts = new StringBuilder();
        collectTexts(window, texts);
        System.out.println("[host] window " + name + ":" + texts);
        // A window not yet laid out has zero size; its texts are still printed, but no bitmap is
        // made, since createBitmap rejects zero dimensions.
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(screens, String.format("%02d-%s.png", ++shots, name));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality value has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[host] saved " + png);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Skips a hidden or gone subtree entirely, so text under an invisible parent is left out
        // even when the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextView subclasses such as Button count too; empty ones add nothing, and each text goes
        // on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, which is also the drawing order.
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
