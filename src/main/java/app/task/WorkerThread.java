/*
 * A named worker thread. It first acquires the permit object from zzj, then drains a queue of
 * PrioritizedFutureTask, running high-priority tasks at its starting priority and the others at
 * background priority. When the queue is empty, it waits up to 30 seconds on its own lock and
 * exits if the queue is still empty. shutdown releases the permit, wakes threads waiting on zzc
 * and clears the service slot that points to this thread.
 */
package app.task;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzen;
import com.google.android.gms.measurement.internal.zzgh;

import java.util.concurrent.BlockingQueue;

public final class WorkerThread extends Thread {
    public final Object lock;
    public final BlockingQueue queue;
    @GuardedBy("threadLifeCycleLock")
    public boolean stopped;
    public final zzgh measurement;

    public WorkerThread(zzgh measurementService, String name, BlockingQueue queue) {
        this.measurement = measurementService;
        this.stopped = false;
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(queue);
        this.lock = new Object();
        this.queue = queue;
        setName(name);
    }

    public final void shutdown() {
        // Done under the service lock zzc, so only one shutdown runs at a time and stopped changes
        // together with the release.
        synchronized (zzgh.zzc(this.measurement)) {
            // stopped makes shutdown run once: run can call it from the idle path and again from
            // finally, and the permit is released only the first time.
            if (!this.stopped) {
                zzgh.zzj(this.measurement).release();
                zzgh.zzc(this.measurement).notifyAll();
                zzgh measurement = this.measurement;
                // The thread clears whichever service slot, zzb or zza, refers to it; a thread in
                // neither slot is only logged.
                if (this == zzgh.zzb(measurement)) {
                    zzgh.zzm(measurement, null);
                } else if (this == zzgh.zza(measurement)) {
                    zzgh.zzl(measurement, null);
                } else {
                    measurement.zzs.zzay().zzd().zza("Current scheduler thread is neither worker nor network");
                }
                this.stopped = true;
            }
        }
    }

    public final void onInterrupted(InterruptedException exception) {
        this.measurement.zzs.zzay().zzk().zzb(String.valueOf(getName()).concat(" was interrupted"), exception);
    }

    @Override
    public final void run() {
        boolean acquired = false;
        // Retries after each interrupt, so the loop ends only once acquire succeeds.
        while (!acquired) {
            try {
                zzgh.zzj(this.measurement).acquire();
                acquired = true;
            } catch (InterruptedException e) {
                onInterrupted(e);
            }
        }
        try {
            // The starting priority is kept so that a high-priority task runs at it even after a
            // background task has lowered the thread.
            int threadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
            while (true) {
                PrioritizedFutureTask task = (PrioritizedFutureTask) this.queue.poll();
                if (task != null) {
                    android.os.Process.setThreadPriority(!task.highPriority ? android.os.Process.THREAD_PRIORITY_BACKGROUND : threadPriority);
                    task.run();
                    continue;
                }
                // Waits only when the queue is empty, and the wait ends after 30000 ms, on a
                // notify to this lock, or on an interrupt.
                synchronized (this.lock) {
                    if (this.queue.peek() == null) {
                        zzgh.zzr(this.measurement);
                        try {
                            this.lock.wait(30000);
                        } catch (InterruptedException e) {
                            onInterrupted(e);
                        }
                    }
                }
                synchronized (zzgh.zzc(this.measurement)) {
                    // Rechecked under zzc, the lock shutdown uses, so a task queued during the
                    // wait keeps the thread looping instead of exiting.
                    if (this.queue.peek() == null) {
                        // When the zzaf flag is off, shutdown is skipped here, but return still
                        // reaches the finally block, which calls it.
                        if (this.measurement.zzs.zzf().zzs(null, zzen.zzaf)) {
                            shutdown();
                        }
                        return;
                    }
                }
            }
        } finally {
            // Runs on every exit from the loop, including an exception thrown out of it.
            shutdown();
        }
    }
}
