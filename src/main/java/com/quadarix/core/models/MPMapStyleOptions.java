package com.quadarix.core.models;

/**
 * A map provider style, as JSON text.
 */
public class MPMapStyleOptions {

    private final String json;

    /**
     * The JSON is kept as given; nothing here parses or checks it.
     */
    public MPMapStyleOptions(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}
