package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collections;

class BackendSelector {

    /**
     * Makes a speed test of the provided backends within the gateway to reorder them according
     * to response time.
     * @param gatewayConfig A gateway config object.
     * @param onResultReady A callback to run once the backend sorting is done.
     */
    static void sortGatewayUrls(GatewayConfig gatewayConfig, OnResultReadyListener onResultReady) {
        // Each URL is pinged on its own asynchronously. Sorting starts when the last entry reports
        // in, so no result is delivered if the gateway has zero URLs.
        MPDebugLog.LogI("BackendSelector", "Sorting MPGateway urls");
        final int backendUrlCount = gatewayConfig.getBackendUrls().length;
        final ArrayList<BackendUrlEntry> backendUrlEntryArrayList = new ArrayList<>(backendUrlCount);
        for(String url: gatewayConfig.getBackendUrls()) {
            BackendUrlEntry entry = new BackendUrlEntry(url);
            pingBackend(entry, backendUrlEntry -> {
                // The shared list is filled from async callbacks without a lock; the size check
                // assumes each entry reports exactly once.
                backendUrlEntryArrayList.add(entry);
                if(backendUrlEntryArrayList.size() == backendUrlCount) {
                    sortByLatency(backendUrlEntryArrayList, gatewayConfig, onResultReady);
                }
            });
        }
    }

    /**
     * @param backendUrlEntry A backend url entry
     * @param onResultReady Callback to run when the ping is complete.
     */
    private static void pingBackend(BackendUrlEntry backendUrlEntry, OnResultReadyListener onResultReady) {
        // Recursion stops once the ping count passes 3, so each URL gets several round-trip
        // samples before it is counted as done.
        if(backendUrlEntry.getPingCount() > 3) {
            onResultReady.onResultReady(null);
            return;
        }

        UrlClient.measureRoundTripAsync(backendUrlEntry.getUrl(), ms -> {
            backendUrlEntry.addPingResult(ms);
            pingBackend(backendUrlEntry, onResultReady);
        });
    }

    /**
     * @param entries The pinged backend entries, sorted here according to ping time, ASC.
     * @param gatewayConfig A gateway config object to alter according to the new backend ordering.
     * @param onResultReady Callback to run when entries are sorted.
     */
    private static void sortByLatency(ArrayList<BackendUrlEntry> entries, GatewayConfig gatewayConfig, OnResultReadyListener onResultReady) {
        // Sorted fastest first; the gateway config's URL order is replaced with this order.
        Collections.sort(entries, BackendUrlEntry::compareByLatency);
        String[] urls = new String[entries.size()];
        for(int i = 0; i < entries.size(); i++ ) {
            urls[i] = entries.get(i).getUrl();
        }

        gatewayConfig.setBackendUrls(urls);
        MPDebugLog.LogI("BackendSelector", "Finished sorting urls");
        onResultReady.onResultReady(null);
    }

}
