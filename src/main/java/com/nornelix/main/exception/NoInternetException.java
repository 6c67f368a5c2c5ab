package com.nornelix.main.exception;

/**
 * The service could not be reached at all.
 */
public class NoInternetException extends ConnectionException {
    public NoInternetException(Throwable cause) {
        super(cause);
    }
}
