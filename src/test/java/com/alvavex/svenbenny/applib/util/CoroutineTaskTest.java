/*
 * Runs CoroutineTask through its lifecycle under Robolectric, using a subclass that records each
 * callback as a string in a list. The background work publishes its first parameter as progress
 * and returns the sum of the first two, so execute(2, 3) yields "progress 2" and "post sum 5".
 * idleUntil repeatedly drains the main looper until the list reaches the expected size, because
 * progress and results reach the callbacks only through that looper. The second test parks the
 * background work on a latch, cancels the task, and then releases it, and it expects a null result
 * followed by onCancelled.
 */
package com.alvavex.svenbenny.applib.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoroutineTaskTest {

    private static class Task extends CoroutineTask<Integer, Integer, String> {
        /**
         * The callbacks write this list and the test thread reads it while the task's work runs on
         * another thread, so it has to be a thread-safe list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * The latch is only awaited when wait is true, which holds doInBackground open so the test
         * can cancel the task before any result exists.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final boolean wait;

        Task(boolean wait) {
            this.wait = wait;
        }

        @Override
        public String doInBackground(Integer... params) {
            // Progress is published before the optional wait, so "progress 2" appears even in the
            // cancel test.
            publishProgress(params[0]);
            if (wait) {
                try {
                    // An interrupt, which cancel(true) may cause, is swallowed here, so the method
                    // still returns a sum, yet the cancel test expects onPostExecute to receive
                    // null.
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            return "sum " + (params[0] + params[1]);
        }

        @Override
        public void onPreExecute() {
            calls.add("pre");
        }

        @Override
        public void onProgressUpdate(Integer value) {
            calls.add("progress " + value);
        }

        @Override
        public void onPostExecute(String result) {
            calls.add("post " + result);
        }

        @Override
        public void onCancelled() {
            calls.add("cancelled");
        }
    }

    /**
     * Runs up to 200 rounds of about 10 ms each, roughly two seconds in all, and each round runs
     * whatever is queued on the main looper. It returns quietly on timeout, so the assertion that
     * follows is what reports a missing callback.
     */
    private static void idleUntil(Task task, int size) throws InterruptedException {
        for (int i = 0; i < 200 && task.calls.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void runsReportsProgressAndDelivers() throws Exception {
        Task task = new Task(false);
        task.execute(2, 3);
        idleUntil(task, 3);
        // progress and result are both posted to the main thread, in either order
        assertEquals("pre", task.calls.get(0));
        assertEquals(Set.of("pre", "progress 2", "post sum 5"), Set.copyOf(task.calls));
    }

    @Test
    public void cancelDeliversNullResultAndOnCancelled() throws Exception {
        Task task = new Task(true);
        task.execute(2, 3);
        // Two entries ("pre" and "progress 2") mean the worker has passed publishProgress and is
        // blocked on the latch.
        idleUntil(task, 2);
        task.cancel(true);
        // The latch is released only after cancel, so the worker finishes while the task is
        // already cancelled.
        task.release.countDown();
        idleUntil(task, 4);
        // The extra sleep and drain give any late callback time to appear, because the assertion
        // checks the exact list and its order.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pre", "progress 2", "post null", "cancelled"), task.calls);
    }
}
