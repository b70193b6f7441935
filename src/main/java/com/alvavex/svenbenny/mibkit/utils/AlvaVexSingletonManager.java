package com.alvavex.svenbenny.mibkit.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state of the reader: the page last shown in each HTML block, keyed
 * "blockId-position".
 */
public class AlvaVexSingletonManager {
    private static final AlvaVexSingletonManager INSTANCE = new AlvaVexSingletonManager();

    private final Map<String, String> mUrlList = new HashMap<>();

    public static AlvaVexSingletonManager getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getUrlList() {
        return mUrlList;
    }
}
