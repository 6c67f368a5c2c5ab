/*
 * Unchecked exception with a fixed message for logging in while already logged in.
 */
package com.nornelix.main.exception;

public class AlreadyLoggedInException extends RuntimeException {
    public AlreadyLoggedInException() {
        super("You are already logged in");
    }
}
