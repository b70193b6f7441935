/*
 * Sends consent settings to the remote measurement service. It gets the zzeq from zzke.zzh and, if
 * there is none, logs the failure and stops; otherwise it passes the settings to zzp and then
 * calls zzke.zzp. A RemoteException is logged and not rethrown.
 */
package app.task;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzeq;
import com.google.android.gms.measurement.internal.zzke;
import com.google.android.gms.measurement.internal.zzq;

public final class ConsentSettingsUploadTask implements Runnable {
    public final zzke service;
    public final zzq settings;

    public ConsentSettingsUploadTask(zzke service, zzq settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        zzeq remoteService = zzke.zzh(this.service);
        if (remoteService == null) {
            this.service.zzs.zzay().zzd().zza("Failed to send consent settings to service");
            return;
        }
        try {
            Preconditions.checkNotNull(this.settings);
            remoteService.zzp(this.settings);
            // Reached only after a successful send; a RemoteException from zzp skips it.
            zzke.zzp(this.service);
        } catch (RemoteException e) {
            this.service.zzs.zzay().zzd().zzb("Failed to send consent settings to the service", e);
        }
    }
}
