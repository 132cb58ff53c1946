/*
 * Callback receiving a list of MPLocation lists with an MIError.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

interface LocationsReadyListener {
    void onLocationsReady(List<List<MPLocation>> locationLists, MIError error);
}
