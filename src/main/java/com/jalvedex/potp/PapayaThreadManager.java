package com.jalvedex.potp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The engine's worker threads. */
public class PapayaThreadManager {
  private final ExecutorService workers = Executors.newCachedThreadPool();

  public void execute(Runnable task) {
    workers.execute(task);
  }

  /** Stops the workers; running tasks are interrupted. */
  public void close() {
    workers.shutdownNow();
  }
}
