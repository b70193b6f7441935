// Stand-in for the measurement initialization parameters (play-services-measurement internals, not served).
package com.google.android.gms.internal.measurement;

public final class zzcl {
    public final boolean dataCollectionEnabled;

    public zzcl(boolean dataCollectionEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
    }
}
