// Stand-in for the measurement config (play-services-measurement internals, not served): answers a flag with its value.
package com.google.android.gms.measurement.internal;

public final class MeasurementConfig {
    public boolean zzs(String appId, zzen.Flag flag) {
        return flag.value;
    }
}
