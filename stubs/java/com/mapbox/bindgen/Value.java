// Stands in for the Mapbox Maps SDK class com.mapbox.bindgen.Value.
package com.mapbox.bindgen;

import java.util.List;

/** A JSON-like value: a string, number, boolean or list of values. */
public class Value {
    /**
     * Holds only a String, Long, Double, Boolean or list; the SDK's Value can also hold a map of
     * names to values.
     */
    private final Object contents;

    public Value(String value) { this.contents = value; }

    public Value(long value) { this.contents = value; }

    public Value(double value) { this.contents = value; }

    public Value(boolean value) { this.contents = value; }

    public Value(List<Value> value) { this.contents = value; }

    public Object getContents() {
        return contents;
    }

    public String toJson() {
        return toJson(contents);
    }

    private static String toJson(Object o) {
        if (o instanceof String) {
            return '"' + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) o) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(((Value) item).toJson());
            }
            return sb.append(']').toString();
        }
        return String.valueOf(o);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
