/*
 * A scheduled task whose execute logs that tasks have been queued for a long time, through a
 * helper given the service's zzs object.
 */
package app.task;

import com.google.android.gms.measurement.internal.zzke;
import com.alvavex.svenbenny.mibkit.views.ProviderStringHelpers;

public final class LongQueueWarningTask extends ScheduledTask {
    public final zzke service;

    public LongQueueWarningTask(zzke service, ScheduledTaskHost host) {
        super(host);
        this.service = service;
    }

    @Override
    public final void execute() {
        ProviderStringHelpers.logMessage(this.service.zzs, "Tasks have been queued for a long time");
    }
}
