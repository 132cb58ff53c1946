package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton. The listener lists are static, so they outlive a recreated instance
 * until reset() clears them.
 */
class LanguageManager {
    public static final int NONE = 0;
    private String requestedLanguage;
    private MPSolution solution;
    private String pendingLanguage;
    private boolean languageChangePending;
    private static final List<PairCallback> languageChangedCallbacks = new ArrayList<>();
    private static final List<PairListener> languageListeners = new ArrayList<>();

    private static LanguageManager instance = null;


    /**
     * Startup picks the device locale language, or "en" when that is null. Without a solution,
     * setLanguage only queues it as pending and returns false.
     */
    private LanguageManager() {
        this.requestedLanguage = null;
        this.solution = null;
        this.pendingLanguage = null;
        this.languageChangePending = false;

        String language;

        // Get startup language
        if (hasPendingLanguage()) {
            language = getPendingLanguage();
        } else {
            language = Locale.getDefault().getLanguage();
            this.pendingLanguage = language;
        }
        if (language == null) {
            language = "en";
            this.pendingLanguage = language;
        }

        setLanguage(language);
    }

    /**
     * Resets the language manager
     */
    static void reset() {
        // The next getInstance() builds a new instance that re-reads the device locale, with no
        // listeners registered.
        instance = null;
        languageChangedCallbacks.clear();
        languageListeners.clear();
    }

    /**
     * Language manager instance.
     *
     * @return LanguageManager instance
     */
    static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }

        return instance;
    }

    private boolean hasPendingLanguage() {
        return this.pendingLanguage != null;
    }

    void applyPendingLanguage() {
        if (this.pendingLanguage == null) {
            return;
        }
        // Fallback chain: the pending language if the solution offers it, else the solution
        // default, else "en".
        boolean pendingLanguageAvailable = (this.solution != null) && isLanguageAvailable(this.pendingLanguage);

        if (pendingLanguageAvailable) {
            changeLanguage(this.requestedLanguage, this.pendingLanguage);
        } else if ((this.solution != null) && (this.solution.getDefaultLanguage() != null)) {
            changeLanguage(this.requestedLanguage, this.solution.getDefaultLanguage());
        } else {
            changeLanguage(this.requestedLanguage, "en");
        }
    }

    /**
     * Available languages from the language manager.
     *
     * @return A list of the available languages
     */
    @Nullable
    List<String> getAvailableLanguages() {

        if (this.solution == null) {
            MPDebugLog.LogW("c2", "Solution has not been set on the MPLanguageManager - No available languages");
            return null;
        }

        // Returns a read-only view, or null when the solution lists no languages.
        return this.solution.getAvailableLanguages() != null ? Collections.unmodifiableList(this.solution.getAvailableLanguages()) : null;
    }

    /**
     * Return the current language set on the language manager.
     *
     * @return Current active language code
     */
    String getLanguage() {
        // Priority: applied language, then pending language, then "en".
        return this.requestedLanguage != null ? this.requestedLanguage : this.pendingLanguage != null ? this.pendingLanguage : "en";
    }

    /**
     * Return the default language code
     *
     * @return Default language code
     */
    @Nullable
    String getDefaultLanguage() {

        if (this.solution == null) {
            MPDebugLog.LogW("c2", "Solution has not been set on the MPLanguageManager - No default language");

            return null;
        }

        return this.solution.getDefaultLanguage();
    }

    /**
     * Return the pending language set on the languageManager.
     *
     * @return Pending language code
     */
    String getPendingLanguage() {
        return this.pendingLanguage;
    }

    /**
     * Codes shorter than 2 characters are rejected. Matching ignores case. Returns false without a
     * solution or a language list.
     */
    private boolean isLanguageAvailable(@NonNull String language) {
        if (language.length() < 2) {
            MPDebugLog.LogW("c2", "Language format not valid");
            return false;
        }

        if (this.solution != null) {
            if (this.solution.getAvailableLanguages() != null) {

                for (String lang : this.solution.getAvailableLanguages()) {
                    if (language.equalsIgnoreCase(lang)) {
                        return true;
                    }
                }

                MPDebugLog.LogW("c2", "Language not available for solution");
            }
        }

        return false;
    }

    /**
     * Set which solution should be used for language
     *
     * @param solution Solution instance
     */
    void setSolution(@NonNull MPSolution solution) {
        this.solution = solution;
        // The solution default applies only when nothing has been requested or queued; otherwise a
        // queued language is applied.
        if ((solution.getDefaultLanguage() != null) && (this.requestedLanguage == null) && (this.pendingLanguage == null)) {
            changeLanguage(null, this.solution.getDefaultLanguage());
        } else if ((this.requestedLanguage == null) && (this.pendingLanguage != null)) {
            applyPendingLanguage();
        }
    }

    /**
     * Set the active language to use on the language manager.
     *
     * @param newLanguage New language to change to
     * @return The status if the new language setting was applied
     */
    boolean setLanguage(@NonNull String newLanguage) {
        return changeLanguage(this.requestedLanguage, newLanguage);
    }

    /**
     * Change the language.
     * Loops over the specific classes in MapsIndoor that will handle language to full fill the
     * language change
     *
     * @param oldLanguage the language before applying a new language.
     * @param newLanguage the language to change to.
     */
    private boolean changeLanguage(String oldLanguage, @NonNull String newLanguage) {
        // Changing to the current language (ignoring case) succeeds without notifying anyone.
        if ((oldLanguage != null) && oldLanguage.equalsIgnoreCase(newLanguage)) {
            return true;
        }

        MPDebugLog.LogI("c2", Strings.newStringBuilder("Is Synchronizing : ").append(QuadaRix.isSynchronizingContent()).append(" Has solution: ").append(this.solution != null).toString());

        // While syncing, or before a solution is set, the request is stored as pending and false
        // is returned. Only one ready listener is registered per pending cycle; later requests
        // just overwrite pendingLanguage.
        if (QuadaRix.isSynchronizingContent() || (this.solution == null)) {
            this.pendingLanguage = newLanguage;
            MPDebugLog.LogI("c2", "Queing a language change: " + newLanguage);

            if (!this.languageChangePending) {
                this.languageChangePending = true;
                QuadaRix.addOnQuadaRixReadyListener(error -> onQuadaRixReady(newLanguage, error));
            }

            return false;
        }

        // On the first applied change, listeners see the queued language as the old one.
        if ((this.pendingLanguage != null) && (oldLanguage == null)) {
            oldLanguage = this.pendingLanguage;
            this.pendingLanguage = newLanguage;
        }

        // Lowercasing with Locale.ROOT keeps the code independent of locale-specific case rules,
        // such as Turkish dotted I.
        String lang = newLanguage.toLowerCase(Locale.ROOT);
        boolean isAvailable = isLanguageAvailable(lang);

        if (isAvailable) {

            // Language listeners get (old, new) before the change is stored. Changed callbacks
            // below get (new, old) after it.
            for (PairListener callback : languageListeners) {
                if (callback != null) {
                    callback.accept(oldLanguage, lang);
                }
            }

            this.requestedLanguage = lang;
            this.pendingLanguage = null;

            for (PairCallback callback : languageChangedCallbacks) {
                if (callback != null) {
                    callback.accept(lang, oldLanguage);
                }
            }
        } else {
            MPDebugLog.LogW("c2", "Language wasn't changed due to invalid language");
        }

        return isAvailable;
    }

    private void onQuadaRixReady(String newLanguage, MIError error) {

        // Applies the latest queued language, unless a change has been applied since.
        if (this.languageChangePending) {
            this.languageChangePending = false;
            if (this.pendingLanguage != null) {
                changeLanguage(this.requestedLanguage, this.pendingLanguage);
            }
        }
    }

    void addLanguageChangedCallback(@NonNull PairCallback callback) {
        if (!languageChangedCallbacks.contains(callback)) languageChangedCallbacks.add(callback);
    }

    /**
     * @param listener callback which returns first and second arguments as oldLanguage and newLanguage respectivly
     */
    void addLanguageListener(@NonNull PairListener listener) {
        if (!languageListeners.contains(listener)) languageListeners.add(listener);
    }
}
