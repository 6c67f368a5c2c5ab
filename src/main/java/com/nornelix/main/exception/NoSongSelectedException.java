/*
 * Checked exception with just a message, outside the flagged exception hierarchy.
 */
package com.nornelix.main.exception;

public class NoSongSelectedException extends Exception {
    public NoSongSelectedException(String message) {
        super(message);
    }
}
