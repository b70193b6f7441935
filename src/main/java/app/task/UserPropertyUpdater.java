/*
 * Runnable that passes a caller-owned AtomicReference and the includeInternal flag to zzx on the
 * service's zzt() object. The caller keeps the same reference, so whatever zzx stores there is
 * visible to it.
 */
package app.task;

import com.google.android.gms.measurement.internal.zzip;

import java.util.concurrent.atomic.AtomicReference;

public final class UserPropertyUpdater implements Runnable {
    public final zzip service;
    public final AtomicReference resultRef;
    public final boolean includeInternal;

    public UserPropertyUpdater(zzip service, AtomicReference resultRef, boolean includeInternal) {
        this.service = service;
        this.resultRef = resultRef;
        this.includeInternal = includeInternal;
    }

    @Override
    public final void run() {
        this.service.zzs.zzt().zzx(this.resultRef, this.includeInternal);
    }
}
