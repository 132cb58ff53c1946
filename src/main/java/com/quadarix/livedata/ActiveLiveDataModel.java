package com.quadarix.livedata;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The live data a data set offers, as the live data API answers it: {@code {"domainTypes":[...]}}.
 */
public class ActiveLiveDataModel {

    @SerializedName("domainTypes")
    private List<String> domainTypes;

    public List<String> getDomainTypes() {
        // Gson leaves the field null when the key is missing; callers get an empty list instead.
        if (domainTypes == null) {
            domainTypes = new ArrayList<>();
        }
        return domainTypes;
    }
}
