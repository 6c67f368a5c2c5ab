/*
 * Checked app exception for second-level cache failures. Unlike the server-request types, it
 * leaves both flags to the caller, so the throwing site decides whether the user sees it and
 * whether it is reported. ExceptionHandler has no branch for it, so its toast uses the standard
 * message.
 */
package com.nornelix.main.exception;

@SuppressWarnings("unused")
public class SecondLevelCacheException extends HDAppException {
    public SecondLevelCacheException(Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(tellUserReason, sendToCrashlytics);
    }

    public SecondLevelCacheException(String detailMessage, Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(detailMessage, tellUserReason, sendToCrashlytics);
    }

    public SecondLevelCacheException(String detailMessage, Throwable throwable, Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(detailMessage, throwable, tellUserReason, sendToCrashlytics);
    }

    public SecondLevelCacheException(Throwable throwable, Boolean tellUserReason, Boolean sendToCrashlytics) {
        super(throwable, tellUserReason, sendToCrashlytics);
    }
}
