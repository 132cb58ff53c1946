/*
 * Holds two positioning-provider configurations, each filled by Gson from its JSON key and read
 * through a getter.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class PositioningConfig
{
	@SerializedName("alrirex3")
	private MPAlriRexConfig alriRexConfig;

	@SerializedName("ciscodna")
	private MPCiscoDNAConfig ciscoDnaConfig;

	MPCiscoDNAConfig getCiscoDnaConfig()
	{
		return ciscoDnaConfig;
	}

	MPAlriRexConfig getAlriRexConfig()
	{
		return alriRexConfig;
	}
}
