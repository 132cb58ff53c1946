package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Callback used when requesting a route: is triggered as soon as the route is ready
 *
 */
public interface OnRouteResultListener {
    /**
     * Triggered as soon as route request is ready
     *
     * @param route    The requested route object
     * @param miError Null if everything was ok, a error code otherwise
     */
    void onRouteResult(MPRoute route, MIError miError);
}
