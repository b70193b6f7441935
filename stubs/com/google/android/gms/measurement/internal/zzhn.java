// Stand-in for the measurement start-up configuration (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

import com.google.android.gms.internal.measurement.zzcl;

public final class zzhn {
    public final zzcl zzg;

    public zzhn(zzcl params) {
        this.zzg = params;
    }
}
