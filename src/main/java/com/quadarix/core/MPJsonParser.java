package com.quadarix.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Static JSON Parser class used by the SDK
 *
 */
public class MPJsonParser {

    /**
     * Type adapters applied to every Gson built here; later registrations are kept and survive
     * rebuilding.
     */
    private static final HashMap<Type, Object> typeAdapters;

    static {
        typeAdapters = new HashMap<>();
        typeAdapters.put( MPGeometry.class, new MPLocationGeometryDeserializer() );
        typeAdapters.put( MPPolygonGeometry.class, new MPPolygonGeometry.GeoJSONFeatureAdapter() );
        typeAdapters.put( MPMultiPolygonGeometry.class, new MPMultiPolygonGeometry.GeoJSONFeatureAdapter() );
        typeAdapters.put( MPPoint.class, new MPPoint.GeoJSONFeatureAdapter() );
        typeAdapters.put( MPRouteStep.class, new MPRouteStep.CustomDeserializer() );
    }
    
    /**
     * Declared after the static block on purpose: static initializers run in source order, and
     * createGson needs typeAdapters filled first.
     */
    private static Gson gson = createGson();
    private MPJsonParser() {
        // private constructor
    }

    private static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        for ( Map.Entry<Type, Object> adapter : typeAdapters.entrySet() ) {
            // GsonBuilder.registerTypeAdapter accepts serializers, deserializers, instance
            // creators and TypeAdapters, so the map holds Object.
            builder.registerTypeAdapter(adapter.getKey(), adapter.getValue() );
        }
        return builder.create();
    }

    /**
     * Registers a custom typeadapter for deserialization.
     * @param type - the type to register 
     * @param typeAdapter - custom type adapter 
     */
    public static void registerTypeAdapter(Type type, Object typeAdapter) {
        // Replacing the adapter for a type that already has one also rebuilds the current Gson,
        // so the new adapter takes effect at once.
        typeAdapters.put( type, typeAdapter );
        gson = createGson();
    }

    /**
     * Parses a JSON string into object of specific class type
     *
     * @param str - JSON string
     * @param classType - class type to parse
     * @param <T> - class type 
     * @return parsed object
     * @throws JsonSyntaxException deserialization error
     */
    public static <T> T parse(final String str, final Class<T> classType) throws JsonSyntaxException {
        return  gson.fromJson(str, classType);
    }

    /**
     * Parses a JSON string into object of specific generic type
     *
     * @param str        - JSON string
     * @param genericType - generic type to parse
     * @param <T>        - class type
     * @return parsed object
     * @throws JsonSyntaxException deserialization error
     */
    public static <T> T parse(final String str, final Type genericType) throws JsonSyntaxException {
        return  gson.fromJson(str, genericType);
    }

    /**
     * Generic parse method. Tries to parse the {@code element} as an object of a corresponding class.
     *
     * @param element - {@link com.google.gson.JsonElement} to parse
     * @param classType - class type to parse
     * @param <T> - class type
     * @return parsed object
     * @throws JsonSyntaxException deserialization error
     */
    public static <T> T parse(final JsonElement element, final Class<T> classType) throws JsonSyntaxException {
        return  gson.fromJson(element, classType);
    }

    /**
     * Generic parse method. Tries to parse the {@code element} as an object of a generic type.
     *
     * @param element        - {@link com.google.gson.JsonElement} to parse
     * @param genericType - generic type to parse
     * @param <T>        - class type
     * @return parsed object
     * @throws JsonSyntaxException deserialization error
     */
    public static <T> T parse(final JsonElement element, final Type genericType) throws JsonSyntaxException {
        return  gson.fromJson(element, genericType);
    }

    /**
     * Parses a JSON stream into object of specific class type
     *
     * @param inputStream - JSON input stream
     * @param classType - class type to parse
     * @param <T> - class type
     * @return parsed object
     * @throws JsonSyntaxException deserialization error
     * @throws JsonIOException IO error
     */
    public static <T> T parse(final InputStream inputStream, final Class<T> classType) throws JsonSyntaxException, JsonIOException {
        // Uses the platform default charset and does not close the stream; the caller owns it.
        return  gson.fromJson(new InputStreamReader(inputStream), classType);
    }

    /**
     * Parses a JSON stream into object of specific generic type
     *
     * @param inputStream        - JSON input stream
     * @param genericType - generic type to parse
     * @param <T>        - class type
     * @return parsed object
     * @throws JsonSyntaxException deserialization error
     * @throws JsonIOException IO error
     */
    public static <T> T parse(final InputStream inputStream, final Type genericType) throws JsonSyntaxException, JsonIOException {
        return  gson.fromJson(new InputStreamReader(inputStream), genericType);
    }

    /**
     * Converts an object to string
     *
     * @param t - object to serialize
     * @param <T>   - object class type
     * @return json string
     */
    public static <T> String toJson(final T t) {
        return gson.toJson(t);
    }

    /**
     * Converts an object to string
     *
     * @param t - object to serialize
     * @param classType - class type to serialize as
     * @param <T> - object class type
     * @return json string
     */
    public static <T> String toJson(final T t, final Class<T> classType) {
        return gson.toJson(t, classType);
    }

    /**
     * Converts an object to string
     *
     * @param t - object to serialize
     * @param type - type to serialize as
     * @param <T>   - object class type
     * @return json string
     */
    public static <T> String toJson(final T t, final Type type) {
        return gson.toJson(t, type);
    }
}
