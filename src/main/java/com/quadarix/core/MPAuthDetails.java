/*
 * Holds authentication settings that Gson fills from the JSON keys authIssuer, authRequired and
 * authClients. Setters are package-private, so code outside this package can only read the values.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Authorization details
 */
@SuppressWarnings("unused")
public class MPAuthDetails {

    @SerializedName("authIssuer")
    private String authIssuer;

    /**
     * A primitive, so it stays false when the JSON has no authRequired key.
     */
    @SerializedName("authRequired")
    private boolean authRequired;

    @SerializedName("authClients")
    private List<Object> authClients;

    /**
     * A no-argument constructor that Gson can call through reflection; it is not public.
     */
    MPAuthDetails() {
    }

    void setAuthClients(List<Object> authClients){
        this.authClients = authClients;
    }

    /**
     * Returns the stored list reference, or null if none was set.
     */
    public List<Object> getAuthClients() {
        return authClients;
    }

    /**
     * @return Issuing service
     */
    public String getAuthIssuer() {
        return authIssuer;
    }

    /**
     * @return Flag indicating if authentication is required
     */
    public boolean isAuthRequired() {
        return authRequired;
    }

    void setAuthIssuer(String authIssuer) {
        this.authIssuer = authIssuer;
    }

    void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }
}
