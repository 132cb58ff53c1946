/*
 * Gson mapping of a JSON object with an integer index and a string-to-string labels map.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

class NodeLabelEntry {
  @SerializedName("index")
  int index;
  @SerializedName("labels")
  HashMap<String, String> labels;
}
