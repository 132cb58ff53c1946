// Stand-in for the Play services class com.google.android.gms.common.GooglePlayServicesRepairableException.
package com.google.android.gms.common;

/**
 * Play services is present but needs an update or repair; the stand-ins never throw it.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
