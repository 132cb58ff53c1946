package com.quadarix.core;

/**
 * Implement this interface to listen for when a venue is found at the camera target.
 */
public interface OnVenueFoundAtCameraTargetListener {
    /**
     * @param venueAtProximity the instance of the venue at proximity we are at
     */
    void onVenueFoundAtCameraTargetListener(MPVenue venueAtProximity);
}
