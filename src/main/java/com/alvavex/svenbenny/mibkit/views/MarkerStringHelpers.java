/*
 * Builds a StringBuilder holding prefix, then the marker's string form, then suffix.
 */
package com.alvavex.svenbenny.mibkit.views;

import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker;

public final class MarkerStringHelpers {

    public static StringBuilder concatWithMarker(String prefix, SimpleTypeMarker marker, String suffix) {
        // A null marker appends the text null.
        return new StringBuilder().append(prefix).append(marker).append(suffix);
    }
}
