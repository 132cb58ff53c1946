/*
 * Named task tied to a TaskRegistry under an integer id; cancelling removes that id from the
 * registry's tasks while holding the registry's monitor.
 */
package com.alrirex.android.sdk._internal;

/**
 * Implementation for a platform task.
 */
public class CancelableTask extends BaseTask {

    public final TaskRegistry owner;
    public final int taskId;

    public CancelableTask(TaskRegistry owner, String name, Object[] extra, int taskId, int cancelReason) {
        super(name, extra);
        this.owner = owner;
        this.taskId = taskId;
    }

    @Override
    public void cancel() {
        synchronized (owner) {
            owner.tasks.remove(taskId);
        }
    }
}
