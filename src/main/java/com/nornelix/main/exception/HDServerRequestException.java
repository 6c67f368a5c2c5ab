/*
 * Base for exceptions raised while talking to the server. It only forwards its constructors to the
 * app base: the user-visibility flag arrives as tellUserReason and is stored as showErrorToUser.
 * ExceptionHandler uses this type to pick its server-specific message branches.
 */
package com.nornelix.main.exception;

public class HDServerRequestException extends HDAppException {
    public HDServerRequestException(Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(tellUserReason, sendToCrashlytics);
    }

    public HDServerRequestException(String detailMessage, Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(detailMessage, tellUserReason, sendToCrashlytics);
    }

    public HDServerRequestException(String detailMessage, Throwable throwable, Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(detailMessage, throwable, tellUserReason, sendToCrashlytics);
    }

    public HDServerRequestException(Throwable throwable, Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(throwable, tellUserReason, sendToCrashlytics);
    }
}
