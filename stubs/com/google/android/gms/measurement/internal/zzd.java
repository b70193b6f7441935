// Stand-in for the measurement ad-unit exposure tracker (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class zzd {
    /** When each ad unit's exposure began, and how many exposures of it are open. */
    public final Map<String, Long> beginTimes = new ConcurrentHashMap<>();
    public final Map<String, Integer> counts = new ConcurrentHashMap<>();

    /** Begins an exposure of the ad unit; the first one records the time. */
    public static void zza(zzd tracker, String adUnitId, long time) {
        tracker.beginTimes.putIfAbsent(adUnitId, time);
        tracker.counts.merge(adUnitId, 1, Integer::sum);
    }
}
