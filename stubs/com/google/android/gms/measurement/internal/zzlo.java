// Stand-in for the measurement user attribute parcel (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

public final class zzlo {
    public final String zza;
    public final long zzb;
    public final Object zzc;
    public final String zzd;

    public zzlo(String name, long time, Object value, String origin) {
        this.zza = name;
        this.zzb = time;
        this.zzc = value;
        this.zzd = origin;
    }
}
