// Stand-in for the measurement scion (play-services-measurement internals, not served): logger, clock, utils, config, service client, start-up and client-side state.
package com.google.android.gms.measurement.internal;

import app.task.ScheduledTaskHost;

import com.google.android.gms.common.util.Clock;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.internal.measurement.zzcl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class zzgk implements ScheduledTaskHost {
    private final MeasurementLogger logger = new MeasurementLogger();
    private final MeasurementUtils utils = new MeasurementUtils(this);
    private final MeasurementConfig config = new MeasurementConfig();
    private final zzke client = new zzke(this);

    /** User properties by name, as the service client reports them. */
    public final Map<String, zzlo> userProperties = new ConcurrentHashMap<>();
    public volatile String appInstanceId;
    public volatile zzhn initConfig;
    public volatile boolean started;
    public volatile boolean enabled = true;

    @Override
    public MeasurementLogger zzay() { return logger; }

    @Override
    public Clock zzav() { return DefaultClock.getInstance(); }

    public MeasurementUtils zzv() { return utils; }

    public MeasurementConfig zzf() { return config; }

    public zzke zzt() { return client; }

    /** Whether measurement is enabled. */
    public boolean zzJ() { return enabled; }

    /** Takes the start-up configuration. */
    public static void zzA(zzgk scion, zzhn config) {
        scion.initConfig = config;
    }

    /** Starts measurement with the given parameters; a second start only logs. */
    public void zzH(zzcl params) {
        if (started) {
            logger.zzk().zza("Measurement already started");
            return;
        }
        enabled = params.dataCollectionEnabled;
        started = true;
        logger.zzj().zzb("App measurement initialized, enabled", enabled);
    }
}
