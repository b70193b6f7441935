/*
 * Asks the remote service to bundle an event for an app id, then reports the resulting bytes to
 * the callback through zzS. Because that report sits in the finally block, it runs on every path,
 * and the callback gets null when there is no remote service or the call throws.
 */
package app.task;

import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzcf;
import com.google.android.gms.measurement.internal.zzaw;
import com.google.android.gms.measurement.internal.zzeq;
import com.google.android.gms.measurement.internal.zzke;

public final class EventBundleUploadTask implements Runnable {
    public final zzke service;
    public final zzaw event;
    public final String appId;
    public final zzcf callback;

    public EventBundleUploadTask(zzke service, zzaw event, String appId, zzcf callback) {
        this.service = service;
        this.event = event;
        this.appId = appId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Stays null unless zzu returns, so null is what the callback receives on any failure.
        byte[] bundleBytes = null;
        try {
            zzeq remoteService = zzke.zzh(this.service);
            if (remoteService == null) {
                this.service.zzs.zzay().zzd().zza("Discarding data. Failed to send event to service to bundle");
                return;
            }
            bundleBytes = remoteService.zzu(this.event, this.appId);
            zzke.zzp(this.service);
        } catch (RemoteException e) {
            this.service.zzs.zzay().zzd().zzb("Failed to send event to the service to bundle", e);
        } finally {
            this.service.zzs.zzv().zzS(this.callback, bundleBytes);
        }
    }
}
