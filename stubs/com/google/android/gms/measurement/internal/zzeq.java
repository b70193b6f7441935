// Stand-in for the remote measurement service interface (play-services-measurement internals, not served).
package com.google.android.gms.measurement.internal;

import android.os.RemoteException;

public interface zzeq {
    /** Sends the app's consent settings. */
    void zzp(zzq app) throws RemoteException;

    /** Sends an event and gets it back bundled for upload. */
    byte[] zzu(zzaw event, String appId) throws RemoteException;
}
