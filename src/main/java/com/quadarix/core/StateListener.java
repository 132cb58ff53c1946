/*
 * Callback that receives a TaskState passed as the new state.
 */
package com.quadarix.core;

interface StateListener {

    void onStateChanged(TaskState newState);
}
