/*
 * Empty static synchronized method; a call only acquires and releases the class monitor.
 */
package com.quadarix.core;

final class NoOpSync {

    public static synchronized void synchronize() {
    }
}
