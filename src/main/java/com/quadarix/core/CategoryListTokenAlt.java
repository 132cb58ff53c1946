/*
 * Gson type token for an ArrayList of MPCategory, used for string parsing; the constructor ignores
 * its loader.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

@SuppressWarnings({"unused"})
class CategoryListTokenAlt extends TypeToken<ArrayList<MPCategory>> {
    CategoryListTokenAlt(CategoryCollectionLoader loader) {
    }
}
