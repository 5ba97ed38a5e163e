/*
 * Runnable that, when run, logs the work spec's id and then passes the spec to the tracker's
 * greedy scheduler.
 */
package work;

import androidx.work.impl.model.WorkSpec;

import androidx.work.Logger;

public class DelayedWorkRunnable implements Runnable {

  public final DelayedWorkTracker tracker;
  public final WorkSpec workSpec;

  public DelayedWorkRunnable(DelayedWorkTracker tracker, WorkSpec workSpec) {
    this.tracker = tracker;
    this.workSpec = workSpec;
  }

  @Override
  public void run() {
    Logger.get().debug(DelayedWorkTracker.logTag, String.format("Scheduling work %s", workSpec.id));
    // The scheduler is read from the tracker at run time.
    tracker.scheduler.schedule(workSpec);
  }
}
