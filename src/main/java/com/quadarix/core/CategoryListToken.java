/*
 * Gson type token for an ArrayList of MPCategory; the loader argument is ignored.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class CategoryListToken extends TypeToken<ArrayList<MPCategory>> {
    CategoryListToken(CategoryCollectionLoader loader) {
    }
}
