package app.task;

import com.google.android.gms.measurement.internal.zzd;

/**
 * Captures the event name and timestamp so the static zzd call can run later on an executor.
 */
public final class ScheduledEventTask implements Runnable {
    public final zzd measurement;
    public final String eventName;
    public final long timestamp;

    public ScheduledEventTask(zzd measurement, String eventName, long timestamp) {
        this.measurement = measurement;
        this.eventName = eventName;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        zzd.zza(this.measurement, this.eventName, this.timestamp);
    }
}
