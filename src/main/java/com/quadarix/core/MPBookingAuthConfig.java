package com.quadarix.core;

/**
 * Authentication configuration used for booking requests.
 *
 */
public class MPBookingAuthConfig {

    public static class Builder {
        private final String accessToken;
        private String providerTenantId = null;

        /**
         * The access token is fixed here. The tenant id stays null unless setProviderTenantId is
         * called.
         */
        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public MPBookingAuthConfig build()
        {
            return new MPBookingAuthConfig(this.accessToken, this.providerTenantId);
        }

        /**
         * Sets a provider tenant id to target a specific tenant of the configured provider.
         * @param providerTenantId A Provider Tenant Id; could be a domain name or a unique identifier such as a GUID.
         * @return Builder instance.
         */
        public Builder setProviderTenantId(String providerTenantId) {
            this.providerTenantId = providerTenantId;
            return this;
        }

    }


    private final String accessToken;

    private final String providerTenantId;

    /**
     * Package-private. Instances come from the Builder and cannot be changed afterwards.
     */
    MPBookingAuthConfig(String accessToken, String providerTenantId) {
        this.accessToken = accessToken;
        this.providerTenantId = providerTenantId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getProviderTenantId() {
        return providerTenantId;
    }

}
