/*
 * Runnable that calls zzM on the service with the captured timestamp and true, then passes a new
 * AtomicReference to zzu on its zzt() object.
 */
package app.task;

import com.google.android.gms.measurement.internal.zzip;

import java.util.concurrent.atomic.AtomicReference;

public final class AppInstanceIdResetTask implements Runnable {
    public final zzip service;
    public final long timestamp;

    public AppInstanceIdResetTask(zzip service, long timestamp) {
        this.service = service;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        this.service.zzM(this.timestamp, true);
        this.service.zzs.zzt().zzu(new AtomicReference<>());
    }
}
