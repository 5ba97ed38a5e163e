/*
 * Names each new thread with a prefix chosen at construction and a per-factory counter.
 */
package app.work;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkThreadFactory implements ThreadFactory {
    public final boolean mUseTaskPrefix;
    public final AtomicInteger mThreadCount;

    public WorkThreadFactory(androidx.work.Configuration configuration, boolean useTaskPrefix) {
        this.mUseTaskPrefix = useTaskPrefix;
        this.mThreadCount = new AtomicInteger(0);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        String prefix = this.mUseTaskPrefix ? "WM.task-" : "androidx.work-";
        // The counter starts at 0 and is incremented atomically before use, so names run
        // "androidx.work-1", "androidx.work-2", or "WM.task-1" with the task prefix.
        return new Thread(runnable, prefix + this.mThreadCount.incrementAndGet());
    }
}
