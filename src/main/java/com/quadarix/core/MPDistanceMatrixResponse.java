package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A distance matrix as read from JSON: one row per origin, each with one element per destination,
 * plus the overall status and an optional error message.
 */
public class MPDistanceMatrixResponse {
    @SerializedName(value = "destination_addresses")
    List<String> destinationAddresses;
    @SerializedName(value = "origin_addresses")
    List<String> originAddresses;
    @SerializedName(value = "rows")
    List<Row> rows;
    @SerializedName(value = "status")
    String status;
    @SerializedName(value = "error_message")
    String errorMessage;

    public MPDistanceMatrixResponse(List<String> destinationAddresses, List<String> originAddresses, String status, String errorMessage) {
        this.destinationAddresses = destinationAddresses;
        this.originAddresses = originAddresses;
        this.status = status;
        this.errorMessage = errorMessage;
        // Always starts empty here. Fill it with addElementRow, one call per origin, in origin
        // order, each row with one element per destination.
        this.rows = new ArrayList<>();
    }

    /**
     * Get the status.
     *
     * @return the status
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Get the rows, one per origin.
     *
     * @return the rows
     */
    public List<Row> getRows() {
        // Returns the live list, not a copy, so changes to it change this response.
        return this.rows;
    }

    /**
     * Appends a row holding the given elements, one per destination.
     *
     * @param elements the elements of the row
     */
    public void addElementRow(List<DistanceMatrixElement> elements) {
        Row row = new Row();
        // The list is stored as given, not copied.
        row.elements = elements;
        this.rows.add(row);
    }

    /**
     * Creates an element; add it to a row with {@link #addElementRow(List)}.
     */
    public DistanceMatrixElement createElement(TextPair distance, TextPair duration, String status, TextPair durationInTraffic) {
        // The element is not stored in this response until it is passed to addElementRow.
        DistanceMatrixElement element = new DistanceMatrixElement();
        element.distance = distance;
        element.duration = duration;
        element.status = status;
        element.durationInTraffic = durationInTraffic;
        return element;
    }

    /**
     * One row of the matrix: the elements from one origin to every destination.
     */
    public static class Row {
        @SerializedName(value = "elements")
        List<DistanceMatrixElement> elements;

        /**
         * Get the elements, one per destination.
         *
         * @return the elements
         */
        public List<DistanceMatrixElement> getElements() {
            return this.elements;
        }
    }

    /**
     * The distance and duration from one origin to one destination, with its status (see
     * {@link MPDistanceMatrixElementStatus}).
     */
    public static class DistanceMatrixElement {
        @SerializedName(value = "distance")
        TextPair distance;
        @SerializedName(value = "duration")
        TextPair duration;
        @SerializedName(value = "duration_in_traffic")
        TextPair durationInTraffic;
        @SerializedName(value = "status")
        String status;

        /**
         * Get the status.
         *
         * @return the status
         */
        public String getStatus() {
            return this.status;
        }

        /**
         * Get the duration value, in seconds.
         *
         * @return the duration
         */
        public double getDuration() {
            // The value is held as text. This throws NullPointerException if duration or its value
            // is missing, and NumberFormatException if the text is not a number.
            return Double.parseDouble(this.duration.value);
        }
    }

    /**
     * A value with its display text, from the "value" and "text" JSON fields.
     */
    public static class TextPair {
        @SerializedName(value = "text")
        String text;
        @SerializedName(value = "value")
        String value;

        /**
         * Numbers are kept as text here and parsed only when read, as in getDuration.
         */
        public TextPair(String text, String value) {
            this.text = text;
            this.value = value;
        }
    }
}
