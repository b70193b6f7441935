package app.task;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.internal.Preconditions;

/**
 * A task run once on the main looper after a delay. Scheduling again replaces the pending run;
 * cancel drops it.
 */
public abstract class ScheduledTask {
    private final ScheduledTaskHost host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private volatile long scheduledAt;

    public ScheduledTask(ScheduledTaskHost host) {
        this.host = Preconditions.checkNotNull(host);
        this.runnable = () -> {
            // Runs only while still scheduled, so a cancel just before the post fires wins.
            boolean due = scheduledAt != 0;
            scheduledAt = 0;
            if (due) {
                execute();
            }
        };
    }

    public abstract void execute();

    public final void schedule(long delayMs) {
        cancel();
        if (delayMs >= 0) {
            scheduledAt = host.zzav().currentTimeMillis();
            if (!handler.postDelayed(runnable, delayMs)) {
                host.zzay().zzd().zzb("Failed to schedule delayed post. time", delayMs);
            }
        }
    }

    public final void cancel() {
        scheduledAt = 0;
        handler.removeCallbacks(runnable);
    }
}
