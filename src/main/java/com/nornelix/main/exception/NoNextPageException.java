/*
 * Checked exception carrying only a message, outside the app's flagged hierarchy.
 */
package com.nornelix.main.exception;

public class NoNextPageException extends Exception {
    public NoNextPageException(String msg) {
        super(msg);
    }
}
