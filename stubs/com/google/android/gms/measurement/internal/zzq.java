// Stand-in for the measurement app metadata (play-services-measurement internals, not served): app id and consent string.
package com.google.android.gms.measurement.internal;

public final class zzq {
    public final String zza;
    public final String zzv;

    public zzq(String appId, String consent) {
        this.zza = appId;
        this.zzv = consent;
    }
}
