/*
 * Describes a typed group of resource URLs with an estimated size, filled by Gson; the URL list is
 * created empty on first access, so getUrls never returns null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class UrlResourceGroup
{
    @SerializedName("type")
    private MPUrlResourceGroupType  type;
    @SerializedName("urls")
    private List<String>            urls;
    @SerializedName("estimatedSize")
    private long                    estimatedSize;

    public long     getEstimatedSize()
    {
        return estimatedSize;
    }

    MPUrlResourceGroupType  getType()
    {
        return type;
    }

    List<String>    getUrls()
    {
        if(urls == null)
            urls = new ArrayList<>();

        return urls;
    }

    void        addUrls(List<String> newUrls)
    {
        if(urls == null)
            urls = new ArrayList<>();

        // A null newUrls makes addAll throw NullPointerException; duplicates are kept.
        urls.addAll(newUrls);
    }
}
