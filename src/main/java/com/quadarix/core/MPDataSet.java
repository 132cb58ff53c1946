package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Describing a dataset
 */
public class MPDataSet {

    @SerializedName("name")
    private String name;
    @SerializedName("id")
    private String id;

    /**
     * Private, so instances come only from Gson deserialization, which fills the fields
     * reflectively.
     */
    private MPDataSet() {
    }

    /**
     * Get the dataset id
     *
     * @return dataset id
     */
    public String getId() {
        return id;
    }

    /**
     * Get the dataset name
     *
     * @return dataset name
     */
    public String getName() {
        return name;
    }

}
