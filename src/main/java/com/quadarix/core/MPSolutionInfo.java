package com.quadarix.core;

import java.util.List;

/**
 * Used to provide information about the solution.
 */
@Deprecated(since = "4.1.0")
public class MPSolutionInfo {
    private final String name;
    private final String defaultLanguage;
    private final List<String> availableLanguages;

    /**
     * Stores the list as given, so later changes to it show through this object.
     */
    MPSolutionInfo(String name, String defaultLanguage, List<String> availableLanguages) {
        this.name = name;
        this.defaultLanguage = defaultLanguage;
        this.availableLanguages = availableLanguages;
    }

    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getName() {
        return name;
    }

    /**
     * Checks if a language is supported
     *
     * @param languageCode - language code of language
     * @return true if language is supported. False otherwise.
     */
    public boolean hasLanguage(String languageCode) {
        // A null code gives false. availableLanguages must be non-null, or contains throws.
        if (languageCode == null) {
            return false;
        }
        return availableLanguages.contains(languageCode);
    }
}
