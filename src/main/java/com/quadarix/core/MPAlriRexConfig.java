package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Configuration object for AlriRex positioning provider.
 */
public class MPAlriRexConfig implements MPPositionProviderConfig {

    @SerializedName("key")
    private String key;

    @SerializedName("secret")
    private String secret;

    @SerializedName("priority")
    private Integer priority;

    @SerializedName("floorMapping")
    private Map<String, Integer> floorMapping;

    public MPAlriRexConfig() {}

    /**
     * Returns key
     *
     * @return key
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Returns secret.
     *
     * @return secret
     */
    public String getSecret() {
        return this.secret;
    }

    /**
     * Returns priority.
     *
     * @return priority
     */
    @Override
    public int getPriority() {
        // A missing priority becomes Integer.MAX_VALUE, which sorts after any configured one.
        return (this.priority != null) ? this.priority : Integer.MAX_VALUE;
    }

    /**
     * Returns floor index (if the index is mapped in the mapping object)
     * @param floorIndex the raw floorIndex number from AlriRex
     * @return mapped floor index (null if not mapped)
     */
    public Integer getMappedFloorIndex(final int floorIndex) {
        // Mapping keys are strings because JSON object keys are, so floor 2 is looked up as "2".
        final String kFloorIndex = String.valueOf(floorIndex);
        Integer mappedIdx = null;
        if (this.floorMapping != null && this.floorMapping.containsKey(kFloorIndex))
            mappedIdx = this.floorMapping.get(kFloorIndex);
        return mappedIdx;
    }
}
