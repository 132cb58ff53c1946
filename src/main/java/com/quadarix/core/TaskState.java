/*
 * Lifecycle states of a task; each carries a lowercase name that toString returns instead of the
 * constant name.
 */
package com.quadarix.core;

enum TaskState {

    PENDING("pending"),
    READY("ready"),
    EXECUTING("executing"),
    CANCELLED("cancelled"),
    FINISHED("finished"),
    FAILED("failed");

    private final String stringValue;

    TaskState(final String s) {
        stringValue = s;
    }

    public String toString() {
        return stringValue;
    }
}
