package com.alvavex.svenbenny.mibkit.views;

import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker;

public final class MarkerStringHelpers {

    /**
     * The marker goes in through its toString, and null parts show as "null".
     */
    public static StringBuilder concatWithMarker(String msg, SimpleTypeMarker marker, String msg2) {
        return new StringBuilder().append(msg).append(marker).append(msg2);
    }
}
