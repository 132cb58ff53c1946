/*
 * Holds an int bit mask that starts empty; hasFlag is true when any bit of the given mask is set.
 */
package com.quadarix.core;

class BitFlags {
    private int flags;

    BitFlags() {
        flags = 0;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    void clearFlag(int flag) {
        flags = (flags & ~flag);
    }

    void setFlag(int flag) {
        flags = flags | flag;
    }
}
