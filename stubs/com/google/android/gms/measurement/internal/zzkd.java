// Stand-in for the measurement service connection (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

public class zzkd {
    public final zzke zza;
    public volatile boolean connecting;

    public zzkd(zzke client) {
        this.zza = client;
    }

    public static void zza(zzkd connection, boolean connecting) {
        connection.connecting = connecting;
    }
}
