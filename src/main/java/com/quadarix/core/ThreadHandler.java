/*
 * Runs work on one Looper's thread, which is either a HandlerThread it starts and owns or a looper
 * passed in. dispatch runs the runnable inline when the caller is already on that looper, and
 * otherwise posts it to the handler. quit stops only an owned thread and clears all references;
 * after that, a dispatch that would be posted is logged and dropped.
 */
package com.quadarix.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

class ThreadHandler
{
    private Looper looper;
    private Handler handler;
    private HandlerThread thread;
    private long threadId;

    ThreadHandler(String name)
    {
        thread = new HandlerThread(name);
        thread.start();
        // getLooper blocks until the started thread has prepared its looper, which is why start
        // must come first.
        looper = thread.getLooper();
        handler = new Handler(looper);
        threadId = thread.getId();
    }

    /**
     * Wrapping an external looper leaves thread null, so quit never stops that looper, and
     * threadId stays 0.
     */
    ThreadHandler(Looper looper)
    {
        this.handler = new Handler(looper);
        this.looper = looper;
    }

    long getThreadId()
    {
        return threadId;
    }

    boolean isCurrentThread()
    {
        return (Looper.myLooper() == looper);
    }

    void quit()
    {
        if (thread != null) {
            thread.quit();
        }

        looper = null;
        handler = null;
        thread = null;
    }

    void dispatch(Runnable runnable)
    {
        if (!isCurrentThread()) {

            if (handler != null) {
                handler.post(runnable);
            }
            else {
                MPDebugLog.LogE("p2", "Thread handler is null!");
            }
        }
        else {
            runnable.run();
        }
    }
}
