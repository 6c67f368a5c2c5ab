/*
 * Checked exception carrying only a message, with no user-display or reporting flags.
 */
package com.nornelix.main.exception;

public class DataManagerException extends Exception {
    public DataManagerException(String message) {
        super(message);
    }
}
