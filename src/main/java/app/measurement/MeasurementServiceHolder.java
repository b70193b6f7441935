package app.measurement;

import com.google.android.gms.measurement.internal.zzll;

/**
 * Gives a task the measurement service it logs to.
 */
public final class MeasurementServiceHolder {
    public final zzll service;

    public MeasurementServiceHolder(zzll service) {
        this.service = service;
    }
}
