package com.quadarix.core;

/**
 * Class for setting network timeout values
 *
 */

public class MPNetworkOptions {
    /**
     * These defaults are overwritten by the constructor, so every instance takes its values from
     * the Builder.
     */
    private int readTimeout = 10000;
    private int connectionTimeout = 10000;

    /**
     * The constructor is package-private, so instances outside the package come only from Builder.
     */
    MPNetworkOptions(int connectionTimeout, int readTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Gets connection timeout.
     *
     * @return the connection timeout
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Gets read timeout.
     *
     * @return the read timeout
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Builder class for MPNetworkOptions
     */
    public static class Builder {
        /**
         * A timeout that is never set stays 0 and is passed on to build() as 0.
         */
        private int readTimeout;
        private int connectionTimeout;

        /**
         * Build network options.
         *
         * @return {@link MPNetworkOptions}
         */
        public MPNetworkOptions build() {
            return new MPNetworkOptions(connectionTimeout, readTimeout);
        }

        /**
         * Sets the connection timeout.
         *
         * @param connectionTimeout Connection timeout value in milliseconds
         * @return {@link MPNetworkOptions.Builder}
         */
        public MPNetworkOptions.Builder setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * Sets the read timeout.
         *
         * @param readTimeout Read timeout value in milliseconds
         * @return {@link MPNetworkOptions.Builder}
         */
        public MPNetworkOptions.Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }
    }
}
