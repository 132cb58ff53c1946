/*
 * Callback given a key when its unpacking ends, together with an MIError.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

interface UnpackCallback {
    void onUnpacked(String key, MIError error);
}
