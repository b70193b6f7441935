/*
 * Runnable that passes the scion and the captured zzhn config to the static zzgk.zzA, then hands
 * the config's zzg field to the scion's zzH.
 */
package app.task;

import com.google.android.gms.measurement.internal.zzgk;
import com.google.android.gms.measurement.internal.zzhn;

public final class RemoteSettingsTask implements Runnable {
    public final zzgk scion;
    public final zzhn initConfig;

    public RemoteSettingsTask(zzgk scion, zzhn initConfig) {
        this.scion = scion;
        this.initConfig = initConfig;
    }

    @Override
    public final void run() {
        // zzA runs before zzH receives the start-up configuration's zzg field.
        zzgk.zzA(this.scion, this.initConfig);
        this.scion.zzH(this.initConfig.zzg);
    }
}
