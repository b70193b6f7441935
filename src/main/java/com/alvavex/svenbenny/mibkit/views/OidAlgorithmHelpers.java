/*
 * Helpers that each register one algorithm on a ConfigurableProvider and return a new
 * StringBuilder seeded for the caller's next string.
 */
package com.alvavex.svenbenny.mibkit.views;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class OidAlgorithmHelpers {

    public static StringBuilder appendPrefixAndAddAlgorithm(StringBuilder sb, String prefix, ConfigurableProvider provider, String key, String value) {
        sb.append(prefix);
        // The registered value is the caller's whole builder contents plus prefix, and the
        // caller's builder keeps that text.
        provider.addAlgorithm(key, sb.toString());
        return new StringBuilder().append(value);
    }

    public static StringBuilder addOidAlgorithm(ConfigurableProvider provider, String key, ASN1ObjectIdentifier oid, String value, String paramName) {
        provider.addAlgorithm(key, oid, value);
        return new StringBuilder().append(paramName);
    }
}
