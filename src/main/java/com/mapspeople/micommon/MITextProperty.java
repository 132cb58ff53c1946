package com.mapspeople.micommon;

/**
 * A searchable text of a location or group: a key (e.g. "name") and its value in a language.
 */
public final class MITextProperty {

    final String language;
    final String key;
    final String value;

    /**
     * Key, value and language are stored as given; null is not replaced.
     */
    public MITextProperty(String language, String key, String value) {
        this.language = language;
        this.key = key;
        this.value = value;
    }
}
