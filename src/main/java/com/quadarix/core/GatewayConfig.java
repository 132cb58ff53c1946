/*
 * Carries gateway settings that Gson fills from JSON keys of the same names. getAuthDetails copies
 * the three auth fields into a new MPAuthDetails on every call, and toString prints only the
 * backend URLs and the session token.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

class GatewayConfig
{
    @SerializedName("backendUrls")
    private String[]  backendUrls;

    @SerializedName("authClients")
    private List<Object> authClients;

    @SerializedName("authIssuer")
    private String authIssuer;

    @SerializedName("authRequired")
    private boolean authRequired;

    @SerializedName("sessionToken")
    private String sessionToken;

    String[] getBackendUrls()
    {
        return backendUrls;
    }

    String getPrimaryUrl()
    {
        // An empty array throws ArrayIndexOutOfBoundsException here, and a null array, as when the
        // JSON has no backendUrls, throws NullPointerException.
        return backendUrls[0];
    }

    MPAuthDetails getAuthDetails()
    {
        MPAuthDetails authDetails = new MPAuthDetails();

        authDetails.setAuthClients(this.authClients);
        authDetails.setAuthIssuer(this.authIssuer);
        authDetails.setAuthRequired(this.authRequired);

        return authDetails;
    }

    String getSessionToken()
    {
        return this.sessionToken;
    }

    @Override
    public String toString()
    {
        return "MPGateway{" +
                "mBackendUrls=" + Arrays.toString(backendUrls) +
                ", mSessionToken='" + sessionToken+ '\'' +
                '}';
    }

    void setBackendUrls(String[] backendUrls)
    {
        this.backendUrls = backendUrls;
    }
}
