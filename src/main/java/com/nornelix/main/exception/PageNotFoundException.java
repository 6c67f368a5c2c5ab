/*
 * Server-request exception that records the requested page number and the total page count; both
 * constructors hide it from the user and flag it for crash reporting.
 */
package com.nornelix.main.exception;

public class PageNotFoundException extends HDServerRequestException {
    private int requestedPage;
    private int totalPages;

    public PageNotFoundException(int requestedPage, int totalPages) {
        super(false, true);
        this.requestedPage = requestedPage;
        this.totalPages = totalPages;
    }

    public PageNotFoundException(String detailMessage, int requestedPage, int totalPages) {
        super(detailMessage, false, true);
        this.requestedPage = requestedPage;
        this.totalPages = totalPages;
    }
}
