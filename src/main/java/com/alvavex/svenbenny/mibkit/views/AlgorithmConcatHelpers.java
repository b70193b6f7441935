/*
 * Registers one algorithm entry on a Bouncy Castle ConfigurableProvider per call, and returns a
 * new StringBuilder for the caller's next entry.
 */
package com.alvavex.svenbenny.mibkit.views;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class AlgorithmConcatHelpers {

    public static StringBuilder addConcatenatedAlgorithm(String prefix, String value, ConfigurableProvider provider, String key, String keySuffix) {
        provider.addAlgorithm(key, prefix + value);
        // The returned builder holds only keySuffix, so prefix plus value does not carry over into
        // it.
        return new StringBuilder().append(keySuffix);
    }

    public static StringBuilder appendAndAddAlgorithm(StringBuilder sb, String first, String second, ConfigurableProvider provider, String key) {
        sb.append(first);
        sb.append(second);
        provider.addAlgorithm(key, sb.toString());
        return new StringBuilder();
    }
}
