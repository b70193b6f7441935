// Stand-in for the measurement conditional user property parcel (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

public final class zzac {
    public final String zza;
    public final String zzb;
    public final zzlo zzc;
    public final long zzd;
    public final boolean zze;
    public final String zzf;
    public final zzaw zzg;
    public final long zzh;
    public final zzaw zzi;
    public final long zzj;
    public final zzaw zzk;

    public zzac(String appId, String origin, zzlo property, long creationTimestamp, boolean active,
                String triggerEventName, zzaw triggeredEvent, long triggerTimeout, zzaw timedOutEvent,
                long timeToLive, zzaw expiredEvent) {
        this.zza = appId;
        this.zzb = origin;
        this.zzc = property;
        this.zzd = creationTimestamp;
        this.zze = active;
        this.zzf = triggerEventName;
        this.zzg = triggeredEvent;
        this.zzh = triggerTimeout;
        this.zzi = timedOutEvent;
        this.zzj = timeToLive;
        this.zzk = expiredEvent;
    }
}
