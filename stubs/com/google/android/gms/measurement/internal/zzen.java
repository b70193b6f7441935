// Stand-in for the measurement flag holder (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

public final class zzen {
    /** Whether an idle worker thread shuts itself down. */
    public static final Flag zzaf = new Flag(true);

    public static final class Flag {
        public volatile boolean value;

        public Flag(boolean value) {
            this.value = value;
        }
    }
}
