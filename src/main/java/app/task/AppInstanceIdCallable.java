/*
 * Returns the app instance id for a request only when analytics storage consent is granted twice:
 * in the consent zzh returns for the request's zza value, and in the consent parsed from the
 * request's zzv field. If either denies it, the denial is logged and null is returned.
 */
package app.task;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzai;
import com.google.android.gms.measurement.internal.zzll;
import com.google.android.gms.measurement.internal.zzq;

import java.util.concurrent.Callable;

public final class AppInstanceIdCallable implements Callable {
    public final zzll measurement;
    public final zzq request;

    public AppInstanceIdCallable(zzll measurement, zzq request) {
        this.measurement = measurement;
        this.request = request;
    }

    @Override
    public final Object call() throws Exception {
        zzai storedConsent = this.measurement.zzh(Preconditions.checkNotNull(this.request.zza));
        zzah analyticsStorage = zzah.ANALYTICS_STORAGE;
        // Both must allow ANALYTICS_STORAGE, and one denial is enough to reach the null return.
        if (storedConsent.zzi(analyticsStorage) && zzai.zzb(this.request.zzv).zzi(analyticsStorage)) {
            return this.measurement.zzd(this.request).N();
        }
        this.measurement.zzay().zzj().zza("Analytics storage consent denied. Returning null app instance id");
        return null;
    }
}
