// Stand-in for an R8 outline helper the shrunk build left behind (no library holds it): logs a message at error level.
package com.adcolony.sdk;

import com.google.android.gms.measurement.internal.zzgk;

public final class a_2 {
    public static void c(zzgk scion, String message) {
        scion.zzay().zzd().zza(message);
    }
}
