/*
 * Creates plain threads whose task first resets the thread to Android's default priority and then
 * runs the given runnable.
 */
package com.quadarix.core;

import java.util.concurrent.ThreadFactory;

class NamedThreadFactory implements ThreadFactory {
    NamedThreadFactory( final int priority ) {

    }

    @Override
    public Thread newThread(Runnable runnable) {
        final Runnable wrappedRunnable = new Runnable() {
            public void run() {
                try {
                    // Runs inside the new thread because setThreadPriority affects the calling
                    // thread; a failure leaves the inherited priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
                }
                catch (Throwable t) {
                    // ignored, run with the current priority
                }
                runnable.run();
            }
        };
        return new Thread(wrappedRunnable);
    }
}
