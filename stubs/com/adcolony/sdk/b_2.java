// Stand-in for an R8 outline helper the shrunk build left behind (no library holds it): logs a message at debug level.
package com.adcolony.sdk;

import com.google.android.gms.measurement.internal.zzgk;

public final class b_2 {
    public static void d(zzgk scion, String message) {
        scion.zzay().zzj().zza(message);
    }
}
