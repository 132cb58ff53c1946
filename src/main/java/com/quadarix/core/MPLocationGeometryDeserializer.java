/*
 * Gson deserializer that reads a geometry object's "type" member and hands the same JSON back to
 * the context as MPPoint, MPPolygonGeometry or MPMultiPolygonGeometry; a missing or unrecognised
 * type yields null, not an exception.
 */
package com.quadarix.core;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class MPLocationGeometryDeserializer implements JsonDeserializer<MPGeometry> {

    @Override
    public MPGeometry deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context ) throws JsonParseException {

        // JSON that is not an object makes getAsJsonObject throw IllegalStateException.
        JsonObject geometryObj = json.getAsJsonObject();
        JsonElement jsonGeometryType = geometryObj.get( "type" );
        if (jsonGeometryType != null) {
            String type = jsonGeometryType.getAsString();
            // Matching is exact and case-sensitive, so "point" falls through to null.
            switch (type) {
                case "Point":
                    return (MPGeometry) context.deserialize(json, MPPoint.class);
                case "Polygon":
                    return (MPGeometry) context.deserialize(json, MPPolygonGeometry.class);
                case "MultiPolygon":
                    return (MPGeometry) context.deserialize(json, MPMultiPolygonGeometry.class);
            }
        }

        return null;
    }
}
