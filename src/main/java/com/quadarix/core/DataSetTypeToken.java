/*
 * Gson type token for MPDataSet, created by JsonDataSetLoader when it parses strings.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

class DataSetTypeToken extends TypeToken<MPDataSet> {

    DataSetTypeToken(JsonDataSetLoader jsonDataSetLoader) {
        super();
    }
}
