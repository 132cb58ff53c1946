// Stand-in for the Play services class com.google.android.gms.security.ProviderInstaller.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * Installs no security provider: the platform's own stays in use.
 */
public class ProviderInstaller {

    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
