package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

interface RouteReadyListener {
    /**
     * Delivers the route, options and alternatives together with an error value.
     */
    void onRouteReady(List<MPLocation> route, List<MPLocation> options, List<String> alternatives, MIError e);
}
