// Stand-in for the positioning SDK's platform task registry; keeps its tasks and the cancels it is asked for.
package com.alrirex.android.sdk._internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskRegistry {
    public final Map<Integer, Object> tasks = new HashMap<>();
    public final Map<Integer, Object> pending = new HashMap<>();
    public Object guard = new Object();
    public Transport transport = new Transport();

    public static class Transport {
        public final List<int[]> cancels = new ArrayList<>();

        public void cancel(int index, int reason) throws IOException {
            cancels.add(new int[]{index, reason});
        }
    }
}
