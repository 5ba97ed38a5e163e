/*
 * Creates workers by reflection from a class name, logging and returning null when the class
 * cannot be loaded or built.
 */
package app.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Logger;
import androidx.work.WorkerParameters;

public abstract class WorkerFactory {
    public static final String TAG = Logger.tagWithPrefix("WorkerFactory");

    public final ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) {
        Class workerClazz;
        ListenableWorker worker = null;
        try {
            // asSubclass throws if the class is not a ListenableWorker; that failure and a missing
            // class are both logged as an invalid class.
            workerClazz = Class.forName(workerClassName).asSubclass(ListenableWorker.class);
        } catch (Throwable exception) {
            Logger.get().error(TAG, "Invalid class: " + workerClassName, exception);
            workerClazz = null;
        }
        if (workerClazz != null) {
            try {
                // The class needs a constructor taking exactly Context and WorkerParameters;
                // without one, or if the constructor throws, the error is logged and null is
                // returned.
                worker = (ListenableWorker) workerClazz.getDeclaredConstructor(Context.class, WorkerParameters.class)
                        .newInstance(appContext, workerParameters);
            } catch (Throwable exception) {
                Logger.get().error(TAG, "Could not instantiate " + workerClassName, exception);
            }
        }
        // A worker already marked used is refused with IllegalStateException instead of
        // being returned.
        if (worker != null && worker.isUsed()) {
            String message = String.format("WorkerFactory (%s) returned an instance of a ListenableWorker (%s) which has already been invoked. createWorker() must always return a new instance of a ListenableWorker.", getClass().getName(), workerClassName);
            throw new IllegalStateException(message);
        } else {
            return worker;
        }
    }
}
