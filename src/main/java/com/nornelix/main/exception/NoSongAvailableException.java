/*
 * Unchecked exception with a caller-supplied message and no display or reporting flags.
 */
package com.nornelix.main.exception;

public class NoSongAvailableException extends RuntimeException {
    public NoSongAvailableException(String message) {
        super(message);
    }
}
