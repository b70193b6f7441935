/*
 * Thread handler that logs any uncaught exception to the measurement service's error log, using
 * the name given at construction as the message. It is synchronized, so concurrent failures are
 * logged one at a time.
 */
package app.task;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzgh;

public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    public final zzgh measurementService;
    public final String threadName;

    public UncaughtExceptionLogger(zzgh measurementService, String threadName) {
        this.measurementService = measurementService;
        Preconditions.checkNotNull(threadName);
        this.threadName = threadName;
    }

    @Override
    public final synchronized void uncaughtException(Thread thread, Throwable throwable) {
        this.measurementService.zzs.zzay().zzd().zzb(this.threadName, throwable);
    }
}
