// Stands in for the Mapbox Maps SDK class com.mapbox.bindgen.Expected.
package com.mapbox.bindgen;

/** Holds either a value or an error. */
public final class Expected<E, V> {
    private final E error;
    private final V value;

    Expected(E error, V value) {
        this.error = error;
        this.value = value;
    }

    public boolean isValue() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public V getValue() {
        return value;
    }

    public E getError() {
        return error;
    }
}
