// Stand-in for the positioning engine's native-core int vector (SWIG type); keeps what it is given.
package com.alrirex.android.sdk._internal.nativesdk;

import java.util.ArrayList;
import java.util.List;

public class IntList {
    public final List<Integer> values = new ArrayList<>();

    public void add(int value) {
        values.add(value);
    }
}
