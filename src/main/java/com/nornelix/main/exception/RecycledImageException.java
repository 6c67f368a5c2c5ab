/*
 * Server-request exception for a recycled image sent to the API, hidden from the user and flagged
 * for crash reporting.
 */
package com.nornelix.main.exception;

public class RecycledImageException extends HDServerRequestException {
    public RecycledImageException() {
        super("A recycled image was sent to the api.", false, true);
    }

    public RecycledImageException(String detailMessage) {
        super(detailMessage, false, true);
    }
}
