/*
 * Server-request exception for a failure while handling output; it keeps the ContentValues
 * involved so they can be logged, and is hidden from the user and flagged for crash reporting.
 */
package com.nornelix.main.exception;

import android.content.ContentValues;

public class OutputHandlingException extends HDServerRequestException {
    private ContentValues output;

    public OutputHandlingException(Throwable cause, ContentValues output) {
        super(cause, false, true);
        this.output = output;
    }

    public ContentValues getOutput() {
        return output;
    }

    /**
     * Writes one line per key in key-set order, such as "Field: id, Value: 5". A null output
     * throws NullPointerException.
     */
    public String getOutputAsString() {
        StringBuilder builder = new StringBuilder();

        for (String key : output.keySet()) {
            builder
                    .append("Field: ")
                    .append(key)
                    .append(", Value: ")
                    .append(output.getAsString(key))
                    .append("\n");
        }

        return builder.toString();
    }
}
