package com.quadarix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A simple single threaded executor for asynchronous methods
 */
class SerialExecutor {
   /**
    * A single worker thread, so queued tasks run one at a time in submission order.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   void execute(Runnable runnable) {
      executor.execute(runnable);
   }
}
