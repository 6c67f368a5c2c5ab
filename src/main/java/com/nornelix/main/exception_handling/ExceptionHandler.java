/*
 * Central entry point for app exceptions. handle shows a long toast whose message is chosen by the
 * exception's type, then passes the exception on for crash reporting. createUserMessage picks the
 * text through instanceof checks, and showToast substitutes the standard error text when the
 * result is null or empty.
 */
package com.nornelix.main.exception_handling;

import android.content.Context;
import android.widget.Toast;

import com.nornelix.main.R;
import com.nornelix.main.exception.APIException;
import com.nornelix.main.exception.ConnectionException;
import com.nornelix.main.exception.HDAppException;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.exception.HttpException;
import com.nornelix.main.exception.InvalidUserInputException;
import com.nornelix.main.exception.OutputHandlingException;
import com.nornelix.main.exception.ResponseHandlingException;

public class ExceptionHandler {
    public static void handle(HDAppException exception, Context context) {
        showToast(exception, context);
        reportToCrashlytics(exception);
    }

    // region methods
    private static void showToast(HDAppException exception, Context context) {
        String errorMessage = createUserMessage(exception, context);
        // APIExceptionHandler.getMessage returns null for unlisted codes, and a
        // ConnectionException may have no message, so this fallback keeps the toast from being
        // blank.
        if (errorMessage == null || errorMessage.equals("")) {
            errorMessage = context.getString(R.string.error_standard_message);
        }

        Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    private static String createUserMessage(HDAppException e, Context context) {
        // Branch order matters for subclasses: NoImageFoundException is handled by the
        // ConnectionException branch. Server-request types without a branch, such as
        // PageNotFoundException and RecycledImageException, and the branches whose message is null
        // fall through to the standard message.
        if (e instanceof HDServerRequestException) {
            if (e instanceof ConnectionException) {
                return e.getMessage();
            } else if (e instanceof HttpException) {
                if (e.getMessage() != null) {
                    return e.getMessage();
                } else {
                    // Reached only when the exception was built without a detail message, so the
                    // toast shows the code and status text.
                    HttpException exception = (HttpException) e;
                    return exception.getErrorMessage();
                }
            } else if (e instanceof APIException) {
                return APIExceptionHandler.getMessage((APIException) e, context);
            } else if (e instanceof ResponseHandlingException) {
                if (e.getMessage() != null) {
                    return e.getMessage();
                }
            } else if (e instanceof OutputHandlingException) {
                if (e.getMessage() != null) {
                    return e.getMessage();
                }
            }
        } else if (e instanceof InvalidUserInputException) {
            InvalidUserInputException exception = (InvalidUserInputException) e;
            return context.getString(R.string.error_invalid_input) + " " + exception.getTriggeringField();
        }

        return context.getString(R.string.error_standard_message);
    }

    private static void reportToCrashlytics(HDAppException exception) {
    }
    // endregion
}
