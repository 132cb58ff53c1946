// Stand-in for the positioning engine's native-core radio batch (SWIG type); keeps the radios it is given.
package com.alrirex.android.sdk._internal.nativesdk;

import java.util.ArrayList;
import java.util.List;

public class RadioNode {
    public final List<Radio> radios = new ArrayList<>();

    public void add(Radio radio) {
        radios.add(radio);
    }
}
