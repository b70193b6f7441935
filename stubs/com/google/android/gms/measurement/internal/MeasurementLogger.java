// Stand-in for the measurement logger (play-services-measurement internals, not served): levels write to android.util.Log under "FA".
package com.google.android.gms.measurement.internal;

import android.util.Log;

public final class MeasurementLogger {
    public static final String TAG = "FA";

    private final Level verbose = new Level(Log.VERBOSE);
    private final Level debug = new Level(Log.DEBUG);
    private final Level warn = new Level(Log.WARN);
    private final Level error = new Level(Log.ERROR);

    public Level zzc() { return verbose; }

    public Level zzd() { return error; }

    public Level zzh() { return warn; }

    public Level zzj() { return debug; }

    public Level zzk() { return warn; }

    public static final class Level {
        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        public void zza(String message) {
            Log.println(priority, TAG, message);
        }

        public void zzb(String message, Object arg) {
            Log.println(priority, TAG, message + ": " + (arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : arg));
        }
    }
}
