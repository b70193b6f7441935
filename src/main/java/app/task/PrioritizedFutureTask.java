/*
 * A FutureTask that orders itself for a priority queue. High-priority tasks sort first; at equal
 * priority, the lower sequence sorts first, which gives first-in first-out order. Each sequence is
 * taken from a shared counter at construction. It wraps either a Callable or a Runnable, and it
 * logs any exception the task stores, under a label, before storing it.
 */
package app.task;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.internal.zzgh;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class PrioritizedFutureTask extends FutureTask implements Comparable {
    public final long sequence;
    public final boolean highPriority;
    public final String exceptionLabel;
    public final zzgh measurement;

    public PrioritizedFutureTask(zzgh measurement, Callable callable, boolean highPriority) {
        super(callable);
        this.measurement = measurement;

        Preconditions.checkNotNull("Task exception on worker thread");

        // Each task takes the next counter value, so later tasks get larger sequences; reaching
        // Long.MAX_VALUE is logged.
        this.sequence = zzgh.zzk().getAndIncrement();
        this.exceptionLabel = "Task exception on worker thread";
        this.highPriority = highPriority;

        if (this.sequence == Long.MAX_VALUE) {
            this.measurement.zzs.zzay().zzd().zza("Tasks index overflow");
        }
    }

    public PrioritizedFutureTask(zzgh measurement, Runnable runnable, boolean highPriority, String label) {
        super(runnable, null);
        this.measurement = measurement;
        Preconditions.checkNotNull(label);

        this.sequence = zzgh.zzk().getAndIncrement();
        this.exceptionLabel = label;
        this.highPriority = highPriority;

        if (this.sequence == Long.MAX_VALUE) {
            this.measurement.zzs.zzay().zzd().zza("Tasks index overflow");
        }
    }

    @Override
    public final int compareTo(Object other) {
        boolean otherHighPriority = ((PrioritizedFutureTask) other).highPriority;
        if (this.highPriority != otherHighPriority) {
            // A high-priority task sorts before a normal one: this high and the other normal gives
            // -1, and the reverse gives 1.
            return !this.highPriority ? 1 : -1;
        } else {
            long ownSequence = this.sequence;
            long otherSequence = ((PrioritizedFutureTask) other).sequence;
            if (ownSequence < otherSequence) {
                return -1;
            }
            // Reached only when the sequences are equal; that case is logged and reported as a
            // tie.
            if (ownSequence <= otherSequence) {
                this.measurement.zzs.zzay().zzh().zzb("Two tasks share the same index. index", this.sequence);
                return 0;
            }
            return 1;
        }
    }

    @Override
    public final void setException(Throwable exception) {
       // Callable tasks log under the fixed worker-thread message and Runnable tasks under their
       // own label, before the task completes exceptionally.
       this.measurement.zzs.zzay().zzd().zzb(exceptionLabel, exception);
        super.setException(exception);
    }
}
