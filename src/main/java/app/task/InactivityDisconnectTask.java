/*
 * A scheduled task that calls zzg and then, only when zzL is true, logs the inactivity and calls
 * zzs() on the service to disconnect.
 */
package app.task;

import com.google.android.gms.measurement.internal.zzke;

public final class InactivityDisconnectTask extends ScheduledTask {
    public final zzke service;

    public InactivityDisconnectTask(zzke service, ScheduledTaskHost host) {
        super(host);
        this.service = service;
    }

    @Override
    public final void execute() {
        this.service.zzg();
        if (!this.service.zzL()) {
            return;
        }
        this.service.zzs.zzay().zzj().zza("Inactivity, disconnecting from the service");
        this.service.zzs();
    }
}
