// Stand-in for the measurement event parcel (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

public final class zzaw {
    public final String zza;
    public final Bundle zzb;
    public final String zzc;
    public final long zzd;

    public zzaw(String name, Bundle params, String origin, long time) {
        this.zza = name;
        this.zzb = params;
        this.zzc = origin;
        this.zzd = time;
    }
}
