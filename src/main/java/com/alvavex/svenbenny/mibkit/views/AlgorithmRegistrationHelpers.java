package com.alvavex.svenbenny.mibkit.views;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class AlgorithmRegistrationHelpers {

    /**
     * Mutates sb. A null message is appended as "null".
     */
    public static String appendExceptionMessage(Exception exception, StringBuilder sb) {
        sb.append(exception.getMessage());
        return sb.toString();
    }

    /**
     * Registers both pairs in order and returns a new empty builder for the next key.
     */
    public static StringBuilder addAlgorithmPair(ConfigurableProvider provider, String prefix1, String suffix1, String prefix2, String suffix2) {
        provider.addAlgorithm(prefix1, suffix1);
        provider.addAlgorithm(prefix2, suffix2);
        return new StringBuilder();
    }
}
