package app.task;

import com.google.android.gms.measurement.internal.zzd;

/**
 * Captures the ad unit id and timestamp so the static zzd call can run later on an executor.
 */
public final class ScheduledEventTask implements Runnable {
    public final zzd measurement;
    public final String adUnitId;
    public final long timestamp;

    public ScheduledEventTask(zzd measurement, String adUnitId, long timestamp) {
        this.measurement = measurement;
        this.adUnitId = adUnitId;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        zzd.zza(this.measurement, this.adUnitId, this.timestamp);
    }
}
