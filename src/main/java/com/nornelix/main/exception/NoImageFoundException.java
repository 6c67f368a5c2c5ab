/*
 * Connection exception for a missing image; it takes the hidden-from-user, sent-to-crash-reporting
 * flags from ConnectionException.
 */
package com.nornelix.main.exception;

public class NoImageFoundException extends ConnectionException {
    public NoImageFoundException(String detailMessage) {
        super(detailMessage);
    }

    public NoImageFoundException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public NoImageFoundException(Throwable cause) {
        super(cause);
    }
}
