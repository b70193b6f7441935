// Stand-in for the measurement bundle callback (play-services-measurement internals, not served).
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

public interface zzcf {
    void zzd(Bundle result) throws RemoteException;
}
