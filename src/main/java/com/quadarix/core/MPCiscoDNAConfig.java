package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Defines the properties for the Cisco DNA Space provider
 * These will only be relevant if the Cisco DNA Space provider is used.
 */
public class MPCiscoDNAConfig implements MPPositionProviderConfig {

    @SerializedName("ciscoDnaSpaceTenantId")
    private String tenantId;
    @SerializedName("priority")
    private Integer priority;

    @Override
    public int getPriority() {
        // A missing priority becomes Integer.MAX_VALUE, so any configured priority compares lower.
        return priority != null ? priority : Integer.MAX_VALUE;
    }

    /**
     * Gets the tenantID contained in the configurations
     *
     * @return the configurations tenantID.
     */
    public String getTenantId() {
        return tenantId;
    }
}
