/*
 * Gson-mapped table with column names in properties and rows of string values. getRow returns one
 * row by index.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

class ValueTable {

    @SerializedName("properties") private String[] properties;
    @SerializedName("values") private String[][] values;

    public String[] getProperties() {
        return properties;
    }

    public String[] getRow(int rowIndex) {
        return values[rowIndex];
    }

}
