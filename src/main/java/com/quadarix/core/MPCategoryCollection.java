package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The data structure which contains the category-set.
 * <p>
 * The category is identified by a key, which contains a value.
 */
public class MPCategoryCollection {
    private final List<MPCategory> categories;
    private final HashMap<String, MPCategory> categoriesByKey;
    private final AtomicBoolean updating = new AtomicBoolean();

    /**
     * Keeps the given list, not a copy; getCategoryList hands out that same instance.
     */
    MPCategoryCollection(List<MPCategory> categories) {
        this.categories = categories;
        int size = categories.size();
        categoriesByKey = new HashMap<>(size);
        indexCategories();
    }

    private void indexCategories() {
        for (MPCategory c : categories) {
            // Empty field maps are stored as null, so getFields returns null both for a missing
            // and an empty map.
            if (c.fields != null && c.fields.isEmpty()) {
                c.fields = null;
            }
            // Keys are case-sensitive; a later category with the same key replaces the earlier
            // one.
            categoriesByKey.put(c.key, c);
        }
    }

    List<MPCategory> getCategoryList() {
        return this.categories;
    }

    /**
     * Get the list of all categories in this collection
     * <p>
     * List is returned unmodifiable, so it cannot be changed.
     *
     * @return unmodifiable list of {@link MPCategory}
     */
    public List<MPCategory> getCategories() {
        return Collections.unmodifiableList(this.categories);
    }

    /**
     * Get a category based on its key.
     *
     * @param key the key of the category
     * @return the selected category or null if it did not exist in the collection
     */
    @Nullable
    public MPCategory getCategory(@NonNull String key) {
        // Guarded despite the @NonNull annotation, so a null key gives null rather than a lookup.
        return key != null ? categoriesByKey.get(key) : null;
    }

    /**
     * Get the fields of a category
     *
     * @param key the category key to get fields from
     * @return a map of all the fields of a certain category
     */
    @Nullable
    public HashMap<String, MPDataField> getFields(String key) {
        MPCategory category = getCategory(key);
        return category != null ? category.getFields() : null;
    }

    /**
     * Gets the value of a category based on its key.
     *
     * @param key the key of the category to get the value from
     * @return value of the chosen category, or null if it did not exist in the collection
     */
    @Nullable
    public String getValue(String key) {
        MPCategory category = getCategory(key);
        return category != null ? category.getValue() : null;
    }
}
