// Stand-in for the measurement utils (play-services-measurement internals, not served): builds event parcels and answers bundle callbacks.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.zzcf;

public final class MeasurementUtils {
    private final zzgk scion;

    MeasurementUtils(zzgk scion) {
        this.scion = scion;
    }

    /** Builds an event parcel: none without a name; a checked name longer than 40 characters is refused. */
    public zzaw zzz(String appId, String name, Bundle params, String origin, long time, boolean copyParams, boolean checkName) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (checkName && name.length() > 40) {
            throw new IllegalArgumentException("Invalid event name: " + name);
        }
        Bundle values = params == null ? new Bundle() : copyParams ? new Bundle(params) : params;
        return new zzaw(name, values, origin, time);
    }

    /** Hands the bundled bytes (or null) to the caller under key "r". */
    public void zzS(zzcf callback, byte[] bytes) {
        Bundle result = new Bundle();
        result.putByteArray("r", bytes);
        try {
            callback.zzd(result);
        } catch (RemoteException e) {
            scion.zzay().zzk().zzb("Error returning byte array to wrapper", e);
        }
    }
}
