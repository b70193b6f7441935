package app.task;

import com.google.android.gms.measurement.internal.zzgk;
import com.google.android.gms.measurement.internal.zzhn;

public final class RemoteSettingsTask implements Runnable {
    public final zzgk service;
    public final zzhn event;

    public RemoteSettingsTask(zzgk service, zzhn event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public final void run() {
        // zzA runs before zzH receives the event's zzg field.
        zzgk.zzA(this.service, this.event);
        this.service.zzH(this.event.zzg);
    }
}
