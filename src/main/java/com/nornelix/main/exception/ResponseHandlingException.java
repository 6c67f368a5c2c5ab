/*
 * Server-request exception for a failure while handling a server response. It keeps the input that
 * triggered it and, optionally, the request URL, and is always hidden from the user and flagged
 * for crash reporting.
 */
package com.nornelix.main.exception;

public class ResponseHandlingException extends HDServerRequestException {
    private String triggeringInput;
    private String url;

    /**
     * The URL stays null here; setUrl can add it later.
     */
    public ResponseHandlingException(Throwable cause, String triggeringInput) {
        // Throwable's cause-only constructor sets the message to cause.toString(), so
        // ExceptionHandler shows that text unless the cause is null.
        super(cause, false, true);
        this.triggeringInput = triggeringInput;
    }

    public ResponseHandlingException(String detailMessage, Throwable cause, String triggeringInput) {
        super(detailMessage, cause, false, true);
        this.triggeringInput = triggeringInput;
    }

    public ResponseHandlingException(Throwable cause, String triggeringInput, String url) {
        super(cause, false, true);
        this.triggeringInput = triggeringInput;
        this.url = url;
    }

    public ResponseHandlingException(String detailMessage, Throwable cause, String triggeringInput, String url) {
        super(detailMessage, cause, false, true);
        this.triggeringInput = triggeringInput;
        this.url = url;
    }

    public String getTriggeringInput() {
        return triggeringInput;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
