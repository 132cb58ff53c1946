/*
 * Lazily built process-wide singleton that owns seven ThreadHandler lanes (network, main,
 * location, IO, render, render loop, and one on the Android main looper) plus a shared thread
 * pool. Static post methods first make sure the singleton exists, then dispatch the Runnable to
 * the matching lane. The isXThread checks compare the calling thread with a lane's thread.
 * shutdown quits every lane and the pool and resets the static state, so the next call builds
 * fresh ones.
 */
package com.quadarix.core;

import android.os.Looper;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TaskExecutor {

    /* Constants */
    public static final int ZERO = 0;
    static int threadPriority = ZERO;

    /* Variables */
    private static TaskExecutor instance;
    private final  ThreadPoolExecutor executor;
    private static ThreadHandler  networkThread;
    private static ThreadHandler  mainThread;
    private static ThreadHandler  locationThread;
    private static ThreadHandler  ioThread;
    private static ThreadHandler  renderThread;
    private static ThreadHandler  renderLoopThread;
    private static ThreadHandler  uiThread;
    /**
     * Read without the lock as a fast path, so post methods skip synchronized getInstance once the
     * singleton is built; set by the constructor and cleared by shutdown.
     */
    private static boolean initialized    = false;
    /**
     * Core thread count is half the cores when there are more than 7, otherwise 3; e.g. 8 cores
     * give 4 and 6 cores give 3.
     */
    private static final int     poolSize = Runtime.getRuntime().availableProcessors() > 7
                                            ? Runtime.getRuntime().availableProcessors() / 2
                                            : 3;

    private TaskExecutor() {
        networkThread = new ThreadHandler("MISDKNetworkThread");
        mainThread = new ThreadHandler("MISDKMainThread");
        locationThread = new ThreadHandler("MISDKLocationServiceThread");
        ioThread = new ThreadHandler("MISDKInputOutputThread");
        renderThread = new ThreadHandler("MISDKRenderThread");
        renderLoopThread = new ThreadHandler("MISDKRenderLoop");
        uiThread = new ThreadHandler(Looper.getMainLooper());

        initialized = true;
        executor = createExecutor();
    }

    static TaskExecutor getInstance() {
        // Locking on the class stops concurrent first callers from building two sets of threads.
        synchronized(TaskExecutor.class) {
            if (instance == null) {
                instance = new TaskExecutor();
            }
            return instance;
        }
    }

    static void postIo(Runnable run) {
        if (!initialized) {
            getInstance();
        }
        ioThread.dispatch(run);
    }

    static void postRenderLoop(Runnable run) {
        if (!initialized) {
            getInstance();
        }
        renderLoopThread.dispatch(run);
    }

    static void postRender(Runnable run) {
        if (!initialized) {
            getInstance();
        }
        renderThread.dispatch(run);
    }


    static void postLocation(Runnable run) {
        if (!initialized) {
            getInstance();
        }
        locationThread.dispatch(run);
    }


    static void postMain(Runnable run) {
        if (!initialized) {
            getInstance();
        }
        mainThread.dispatch(run);
    }

    /**
     * Unlike the other post methods, this does not call getInstance, so the singleton must already
     * exist.
     */
    static void postUi(Runnable run) {
        uiThread.dispatch(run);
    }

    static boolean isLocationThread() {
        if (!initialized) {
            getInstance();
        }

        // Compares thread ids because the lane's thread is owned by its ThreadHandler.
        return (Thread.currentThread().getId() == locationThread.getThreadId());
    }

    static boolean isUiThread() {

        if(!initialized) {
            getInstance();
        }
        return uiThread.isCurrentThread();
    }

    static boolean isRenderThread() {
        if (!initialized) {
            getInstance();
        }

        return (Thread.currentThread().getId() == renderThread.getThreadId());
    }

    /**
     * Tasks are dropped without notice once the pool is shut down or when it rejects them.
     */
    static void execute(Runnable task) {
        if (!getInstance().executor.isShutdown()) {
            try {
                getInstance().executor.execute(task);
            } catch (RejectedExecutionException ignored) {
                // the task is dropped
            }
        }
    }
    private static ThreadPoolExecutor createExecutor() {
        // A SynchronousQueue buffers nothing, so each task goes to an idle thread or to a new one
        // under the unbounded maximum; threads beyond poolSize exit after 20 idle seconds.
        return new ThreadPoolExecutor(poolSize,
                Integer.MAX_VALUE,
                20,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new NamedThreadFactory(0));
    }

    void shutdown() {
        networkThread.quit();
        locationThread.quit();
        mainThread.quit();
        uiThread.quit();
        ioThread.quit();
        renderThread.quit();
        renderLoopThread.quit();
        // shutdownNow interrupts running pool tasks.
        executor.shutdownNow();

        // Clearing both makes the next getInstance or post call construct new lanes and a new
        // pool.
        instance = null;
        initialized = false;
    }
}
