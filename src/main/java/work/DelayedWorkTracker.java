/*
 * Holds what delayed work needs: the greedy scheduler that runnables call back into, a
 * RunnableScheduler, and a map from string keys to runnables that starts empty.
 */
package work;

import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;

import java.util.HashMap;
import java.util.Map;

import androidx.work.Logger;

public class DelayedWorkTracker {

  /**
   * Tag shared with DelayedWorkRunnable for its debug log.
   */
  public static final String logTag = Logger.tagWithPrefix("DelayedWorkTracker");

  public final GreedyScheduler scheduler;

  public final RunnableScheduler clock;

  public final Map<String, Runnable> scheduledRunnables;

  public DelayedWorkTracker(GreedyScheduler scheduler, RunnableScheduler clock) {
    this.scheduler = scheduler;
    this.clock = clock;
    this.scheduledRunnables = new HashMap<>();
  }
}
