package com.quadarix.core;

/**
 * A configuration for a position provider.
 */
public interface MPPositionProviderConfig {

    /**
     * An integer denoting the priority of this provider.
     *
     * @return the priority of this provider
     */
    int getPriority();
}
