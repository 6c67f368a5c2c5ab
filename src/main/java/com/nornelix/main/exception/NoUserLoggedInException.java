/*
 * Unchecked exception with a fixed message asking for a logged-in user.
 */
package com.nornelix.main.exception;

public class NoUserLoggedInException extends RuntimeException {
    public NoUserLoggedInException() {
        super("Please make sure a user is logged in.");
    }
}
