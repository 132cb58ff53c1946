/*
 * Asks the owner's transport to cancel the request at index with code 6, then drops it from the
 * owner's pending collection.
 */
package com.alrirex.android.sdk._internal;

import java.io.IOException;
import java.util.List;

public class RequestCancelTask extends BaseTask {

    public final int index;
    public final List entries;
    public final TaskRegistry owner;

    public RequestCancelTask(TaskRegistry owner, String str, Object[] objArr,
                      int index, List reqs, boolean wasAborted) {
        super(str, objArr);
        this.owner = owner;
        this.index = index;
        this.entries = reqs;
    }

    @Override
    public void execute() {
        // Dereferencing guard makes the task throw NullPointerException before any cancel call
        // when guard is null.
        owner.guard.getClass();
        try {
            // If cancel throws IOException, the removal below is skipped and the entry stays
            // pending.
            owner.transport.cancel(index, 6);
            synchronized (owner) {
                owner.pending.remove(index);
            }
        } catch (IOException ignored) {
        }
    }
}
