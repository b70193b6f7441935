/*
 * Static helpers for provider registration: one finishes a message from an exception, and the
 * other registers two algorithm entries in order.
 */
package com.alvavex.svenbenny.mibkit.views;

import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class AlgorithmRegistrationHelpers {

    public static String appendExceptionMessage(Exception exception, StringBuilder sb) {
        sb.append(exception.getMessage());
        return sb.toString();
    }

    public static StringBuilder addAlgorithmPair(ConfigurableProvider provider, String key1, String value1, String key2, String value2) {
        provider.addAlgorithm(key1, value1);
        provider.addAlgorithm(key2, value2);
        // The returned builder is always new and empty.
        return new StringBuilder();
    }
}
