// Stand-in for the measurement scheduler (play-services-measurement internals, not served): lock, permits, task counter and the worker/network thread slots.
package com.google.android.gms.measurement.internal;

import app.task.WorkerThread;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public class zzgh {
    private static final AtomicLong sequence = new AtomicLong(Long.MIN_VALUE);

    public final zzgk zzs;
    private final Object lock = new Object();
    private final Semaphore permits = new Semaphore(2);
    private volatile WorkerThread network;
    private volatile WorkerThread worker;
    private volatile int idleWaits;

    public zzgh(zzgk scion) {
        this.zzs = scion;
    }

    public static Object zzc(zzgh scheduler) { return scheduler.lock; }

    public static Semaphore zzj(zzgh scheduler) { return scheduler.permits; }

    public static AtomicLong zzk() { return sequence; }

    public static WorkerThread zza(zzgh scheduler) { return scheduler.network; }

    public static WorkerThread zzb(zzgh scheduler) { return scheduler.worker; }

    public static void zzl(zzgh scheduler, WorkerThread thread) { scheduler.network = thread; }

    public static void zzm(zzgh scheduler, WorkerThread thread) { scheduler.worker = thread; }

    /** Called when a thread goes idle; answers whether it was the first idle wait. */
    public static boolean zzr(zzgh scheduler) { return scheduler.idleWaits++ == 0; }
}
