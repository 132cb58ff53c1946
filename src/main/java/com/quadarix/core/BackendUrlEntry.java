/*
 * Accumulates ping results for one backend URL and orders entries by the summed total alone, so
 * the entry with the lower total sorts first and the ping count plays no part in ordering.
 */
package com.quadarix.core;

class BackendUrlEntry implements Comparable {

    private final String key;
    private int total;
    private int count;

    BackendUrlEntry(String key) {
        this.key = key;
    }

    void addPingResult(int num) {
        total+=num;
        count+=1;
    }

    String getUrl() {
        return key;
    }

    @Override
    public int compareTo(Object obj) {
        BackendUrlEntry other = (BackendUrlEntry) obj;
        // Example: totals 40 and 75 give -1, so the 40 entry sorts first; equal totals give 0.
        return total != other.total ?
                total < other.total ? -1 : 1
                    : 0;
    }

    int getPingCount() {
        return count;
    }

    public int compareByLatency(BackendUrlEntry other) {
        return total != other.total ?
                total < other.total ? -1 : 1
                    : 0;
    }
}
