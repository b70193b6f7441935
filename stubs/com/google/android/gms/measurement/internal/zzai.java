// Stand-in for the measurement consent settings (play-services-measurement internals, not served): "G1" then one character per
// consent type in zzah order, '0' denied and '1' granted; a type not given is granted.
package com.google.android.gms.measurement.internal;

import java.util.EnumSet;

public final class zzai {
    private final EnumSet<zzah> denied;

    private zzai(EnumSet<zzah> denied) {
        this.denied = denied;
    }

    public static zzai zzb(String settings) {
        EnumSet<zzah> denied = EnumSet.noneOf(zzah.class);
        if (settings != null && settings.startsWith("G1")) {
            zzah[] types = zzah.values();
            for (int i = 0; i < types.length && 2 + i < settings.length(); i++) {
                if (settings.charAt(2 + i) == '0') {
                    denied.add(types[i]);
                }
            }
        }
        return new zzai(denied);
    }

    /** Whether the consent type is granted. */
    public boolean zzi(zzah type) {
        return !denied.contains(type);
    }
}
