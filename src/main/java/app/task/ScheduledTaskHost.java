package app.task;

import com.google.android.gms.common.util.Clock;
import com.google.android.gms.measurement.internal.MeasurementLogger;

/**
 * What a ScheduledTask needs of its owner: a clock and a logger.
 */
public interface ScheduledTaskHost {
    Clock zzav();

    MeasurementLogger zzay();
}
