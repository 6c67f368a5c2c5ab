/*
 * Exception for an error reported by the API; it keeps the API's code and message apart and also
 * joins them into the exception message, and it starts out flagged for crash reporting.
 */
package com.nornelix.main.exception;

@SuppressWarnings("unused")
public class APIException extends HDServerRequestException {
    private String apiErrorCode;
    private String apiErrorMessage;

    public APIException(Boolean showErrorToUser, String apiErrorCode, String apiErrorMessage) {
        // The message reads code, then text, joined by " - ", so code "A1" with text "bad token"
        // gives "A1 - bad token". A null part shows as the word null.
        super(apiErrorCode + " - " + apiErrorMessage, showErrorToUser, true);
        this.apiErrorCode = apiErrorCode;
        this.apiErrorMessage = apiErrorMessage;
    }

    public APIException(String detailMessage, Boolean showErrorToUser, String apiErrorCode, String apiErrorMessage) {
        super(apiErrorCode + " - " + apiErrorMessage + " - " + detailMessage, showErrorToUser, true);
        this.apiErrorCode = apiErrorCode;
        this.apiErrorMessage = apiErrorMessage;
    }

    public String getApiErrorCode() {
        return apiErrorCode;
    }

    public String getApiErrorMessage() {
        return apiErrorMessage;
    }
}
