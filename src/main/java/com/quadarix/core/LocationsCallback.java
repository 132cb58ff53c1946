/*
 * Callback that receives three result lists and an MIError in one call.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

interface LocationsCallback {
    void onLoaded(List<MPLocation> route, List<MPLocation> options, List<String> alternatives, MIError e);
}
