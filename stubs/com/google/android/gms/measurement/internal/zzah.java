// Stand-in for the measurement consent types (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

public enum zzah {
    AD_STORAGE,
    ANALYTICS_STORAGE
}
