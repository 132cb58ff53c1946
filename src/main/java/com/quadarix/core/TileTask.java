/*
 * Base for download tasks: keeps a list of state listeners, adding each listener at most once, and
 * notifies them in insertion order on each state change. It also declares the start and done
 * callback interfaces that tasks accept.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

abstract class TileTask {

    interface StartCallback {
        void onStart();
    }

    interface DoneCallback {
        void onFinished();
    }

    final List<StateListener> listeners = new ArrayList<>();

    void addStatusListener(StateListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    void notifyListeners(TaskState taskState) {
        for (StateListener listener : listeners) {
            listener.onStateChanged(taskState);
        }
    }
}
