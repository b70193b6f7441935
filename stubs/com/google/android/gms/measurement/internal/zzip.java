// Stand-in for the measurement frontend (play-services-measurement internals, not served): checks and the analytics-data reset.
package com.google.android.gms.measurement.internal;

public class zzip {
    public final zzgk zzs;
    public volatile long resetTime;

    public zzip(zzgk scion) {
        this.zzs = scion;
    }

    /** Worker-thread check: this stand-in runs its tasks on the caller's thread. */
    public void zzg() {
    }

    /** Initialized check: measurement must have been started. */
    public void zza() {
        if (!zzs.started) {
            throw new IllegalStateException("Not initialized");
        }
    }

    /** Resets analytics data: forgets the user properties, conditional properties and app instance id. */
    public void zzM(long time, boolean resetInstanceId) {
        resetTime = time;
        zzs.userProperties.clear();
        zzs.zzt().conditionalProperties.clear();
        if (resetInstanceId) {
            zzs.appInstanceId = null;
        }
    }
}
