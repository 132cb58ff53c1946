// Stand-in for the positioning SDK's platform task base class.
package com.alrirex.android.sdk._internal;

public class BaseTask {
    public final String name;
    public final Object[] extra;

    public BaseTask(String name, Object[] extra) {
        this.name = name;
        this.extra = extra;
    }

    public void cancel() {
    }

    public void execute() {
    }
}
