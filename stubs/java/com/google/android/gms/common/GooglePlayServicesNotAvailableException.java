// Stand-in for the Play services class com.google.android.gms.common.GooglePlayServicesNotAvailableException.
package com.google.android.gms.common;

/**
 * Play services is missing; the stand-ins never throw it.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
}
