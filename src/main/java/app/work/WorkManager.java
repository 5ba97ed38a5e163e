/*
 * Enqueues a single work request by passing it, as a one-element list, to the class this manager
 * is cast to, and returns the Operation stored on the continuation.
 */
package app.work;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

@SuppressLint("AddedAbstractMethod")
public abstract class WorkManager {
    public final Operation enqueue(WorkRequest workRequest) {
        List asList = Collections.singletonList(workRequest);
        // The cast fails with ClassCastException if this manager is not of that type.
        t0.j_2 impl = (t0.j_2) this;
        if (!asList.isEmpty()) {
            t0.f_2 continuation = new t0.f_2(impl, asList);
            if (!continuation.h) {
                c1.e_2 enqueueRunnable = new c1.e_2(continuation);
                ((e1.b_2) impl.d).a.execute(enqueueRunnable);
                continuation.i = enqueueRunnable.c;
            } else {
                // When the flag checked above is set, nothing is scheduled; a warning lists the
                // ids, and the stored operation is still returned.
                Logger.get().warning(t0.f_2.j, String.format("Already enqueued work ids (%s)", new Object[]{TextUtils.join(", ", continuation.e)}));
            }
            return continuation.i;
        }
        throw new IllegalArgumentException("enqueue needs at least one WorkRequest.");
    }
}
