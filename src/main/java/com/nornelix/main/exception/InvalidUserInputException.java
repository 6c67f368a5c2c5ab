/*
 * Checked exception for rejected user input that names the field that caused it; every constructor
 * marks it to be shown to the user and not sent to crash reporting.
 */
package com.nornelix.main.exception;

@SuppressWarnings("unused")
public class InvalidUserInputException extends HDAppException {
    private String triggeringField;

    public InvalidUserInputException(String triggeringField) {
        super(true, false);
        this.triggeringField = triggeringField;
    }

    public InvalidUserInputException(String detailMessage, String triggeringField) {
        super(detailMessage, true, false);
        this.triggeringField = triggeringField;
    }

    public InvalidUserInputException(String detailMessage, Throwable throwable, String triggeringField) {
        super(detailMessage, throwable, true, false);
        this.triggeringField = triggeringField;
    }

    public InvalidUserInputException(Throwable throwable, String triggeringField) {
        super(throwable, true, false);
        this.triggeringField = triggeringField;
    }

    /**
     * ExceptionHandler appends this name after the invalid-input text, so a null field shows as
     * the word null.
     */
    public String getTriggeringField() {
        return triggeringField;
    }
}
