/*
 * Abstract checked base for the app's own exceptions. Each constructor pairs one of the standard
 * Exception constructors with two flags: whether to show the error to the user and whether to send
 * it to crash reporting. The flags are boxed Booleans, so they may be null. The setters let a
 * handler change them after construction, as APIExceptionHandler does by error code.
 */
package com.nornelix.main.exception;

public abstract class HDAppException extends Exception {
    private Boolean showReasonToUser;
    private Boolean showErrorToUser;
    private Boolean sendToCrashlytics;

    public HDAppException(Boolean showErrorToUser, Boolean sendToCrashlytics) {
        super();
        this.showErrorToUser = showErrorToUser;
        this.sendToCrashlytics = sendToCrashlytics;
    }

    public HDAppException(String detailMessage, Boolean showErrorToUser, Boolean sendToCrashlytics) {
        super(detailMessage);
        this.showErrorToUser = showErrorToUser;
        this.sendToCrashlytics = sendToCrashlytics;
    }

    public HDAppException(String detailMessage, Throwable throwable, Boolean showErrorToUser, Boolean sendToCrashlytics) {
        super(detailMessage, throwable);
        this.showErrorToUser = showErrorToUser;
        this.sendToCrashlytics = sendToCrashlytics;
    }

    public HDAppException(Throwable throwable, Boolean showErrorToUser, Boolean sendToCrashlytics) {
        super(throwable);
        this.showErrorToUser = showErrorToUser;
        this.sendToCrashlytics = sendToCrashlytics;
    }

    /**
     * Returns the boxed value; unboxing a null into a boolean condition throws
     * NullPointerException.
     */
    public Boolean getShowErrorToUser() {
        return showErrorToUser;
    }

    public Boolean getSendToCrashlytics() {
        return sendToCrashlytics;
    }

    public void setShowErrorToUser(Boolean showErrorToUser) {
        this.showErrorToUser = showErrorToUser;
    }

    public void setSendToCrashlytics(Boolean sendToCrashlytics) {
        this.sendToCrashlytics = sendToCrashlytics;
    }
}
