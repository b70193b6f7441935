/*
 * Small, unrelated static helpers: one offsets from the end of a range, one writes a log message
 * through a component, and one registers an algorithm keyed by an OID string.
 */
package com.alvavex.svenbenny.mibkit.views;

import com.google.android.gms.measurement.internal.zzgk;

import kotlin.ranges.IntRange;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class ProviderStringHelpers {

    public static int endInclusiveOffset(IntRange range, int offset) {
        // For the range 0..9 and an offset of 3 this gives 12, and sums past Integer.MAX_VALUE
        // wrap around.
        return range.getEndInclusive().intValue() + offset;
    }

    public static void logMessage(zzgk component, String msg) {
        component.zzay().zzk().zza(msg);
    }

    public static void registerAlgorithmWithOid(StringBuilder oidBuilder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String algorithm) {
        oidBuilder.append(oid);
        provider.addAlgorithm(oidBuilder.toString(), algorithm);
    }
}
