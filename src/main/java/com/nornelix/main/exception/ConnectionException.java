/*
 * Server-request exception for connection failures; all three constructors hide it from the user
 * and flag it for crash reporting.
 */
package com.nornelix.main.exception;

public class ConnectionException extends HDServerRequestException {
    public ConnectionException(String detailMessage) {
        super(detailMessage, false, true);
    }

    public ConnectionException(String detailMessage, Throwable cause) {
        super(detailMessage, cause, false, true);
    }

    public ConnectionException(Throwable cause) {
        super(cause, false, true);
    }
}
