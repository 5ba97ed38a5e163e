package work;

import time.Clock;

import java.util.HashMap;
import java.util.Map;

import app.work.Logger;

public class DelayedWorkTracker {

  public static final String logTag = Logger.createTag("DelayedWorkTracker");

  public final WorkScheduler scheduler;

  public final Clock clock;

  /**
   * This HashMap holds one runnable per key, and putting a new one replaces the earlier entry.
   */
  public final Map<String, Runnable> scheduledRunnables;

  public DelayedWorkTracker(WorkScheduler scheduler, Clock clock) {
    this.scheduler = scheduler;
    this.clock = clock;
    this.scheduledRunnables = new HashMap<>();
  }
}
