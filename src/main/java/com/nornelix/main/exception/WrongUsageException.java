/*
 * Unchecked exception with a caller-supplied message, outside the flagged hierarchy.
 */
package com.nornelix.main.exception;

public class WrongUsageException extends RuntimeException {
    public WrongUsageException(String message) {
        super(message);
    }
}
