/*
 * Runnable that, when run, calls setSyncEnabled on the given BaseAppDelegate with the context and
 * flag captured at construction, so the call can be posted for later.
 */
package app.core;

import android.content.Context;

public class DeferredRunnable implements Runnable {
    public final BaseAppDelegate owner;
    public final Context context;
    public final boolean flag;

    public DeferredRunnable(BaseAppDelegate owner, Context context, boolean flag) {
        this.owner = owner;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public void run() {
        owner.setSyncEnabled(context, flag);
    }
}
