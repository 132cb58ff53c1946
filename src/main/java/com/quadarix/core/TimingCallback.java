/*
 * Receives one measured duration; UrlClient reports round-trip times in milliseconds.
 */
package com.quadarix.core;

interface TimingCallback {
    void onMeasured(int deltaTime);
}
