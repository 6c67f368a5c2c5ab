/*
 * Server-request exception for an HTTP failure that keeps the status code, status message and URL;
 * both constructors hide it from the user and flag it for crash reporting.
 */
package com.nornelix.main.exception;

@SuppressWarnings("unused")
public class HttpException extends HDServerRequestException {
    private int httpCode;
    private String httpMessage;
    private String url;

    public HttpException(int httpCode, String httpMessage, String url) {
        super(false, true);
        this.httpCode = httpCode;
        this.httpMessage = httpMessage;
        this.url = url;
    }

    public HttpException(String detailMessage, int httpCode, String httpMessage, String url) {
        super(detailMessage, false, true);
        this.httpCode = httpCode;
        this.httpMessage = httpMessage;
        this.url = url;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getHttpMessage() {
        return httpMessage;
    }

    /**
     * Joins code and status text, so 404 and "Not Found" give "404 - Not Found". ExceptionHandler
     * uses this when no detail message was given.
     */
    public String getErrorMessage() {
        return httpCode + " - " + httpMessage;
    }

    public String getUrl() {
        return url;
    }
}
