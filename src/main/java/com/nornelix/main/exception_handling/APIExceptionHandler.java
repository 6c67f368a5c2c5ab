/*
 * Maps an API error code to handling decisions and to user-facing text. completeApiException
 * overwrites both flags of an APIException according to its code. getMessage looks up a localized
 * string resource for the same code, and for one code it builds the message around a number taken
 * from the API's own text. Both methods switch on the code string independently, so a code flagged
 * for the user but missing from getMessage yields null, which ExceptionHandler replaces with the
 * standard message.
 */
package com.nornelix.main.exception_handling;

import android.content.Context;

import com.nornelix.main.R;
import com.nornelix.main.exception.APIException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state; both methods are static and read only the exception and, for messages, the
 * Context.
 */
public class APIExceptionHandler {
    /**
     * Changes the given exception in place and returns that same instance, so the call can be
     * chained. A null code makes the String switch throw NullPointerException.
     */
    public static APIException completeApiException(APIException e) {
        switch (e.getApiErrorCode()) {
            // Each case sets both flags explicitly, so earlier values never carry over: "7020"
            // ends shown to the user and not reported, while "7024" ends hidden and reported.
            case "7020": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7024": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7028": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7032": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7034": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7038": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7042": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7046": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7050": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7054": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7058": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7062": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            // Like the default, this case turns both flags off, so the error is neither shown nor
            // reported.
            case "7066": e.setShowErrorToUser(false); e.setSendToCrashlytics(false); break;
            case "7070": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7074": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7078": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7082": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7086": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7090": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7094": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7098": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            // This is the only code that ends with both flags on.
            case "7102": e.setShowErrorToUser(true); e.setSendToCrashlytics(true); break;
            case "7106": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7110": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7114": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7118": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7122": e.setShowErrorToUser(false); e.setSendToCrashlytics(false); break;
            case "7126": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7130": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7134": e.setShowErrorToUser(false); e.setSendToCrashlytics(true); break;
            case "7138": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7142": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7146": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7150": e.setShowErrorToUser(false); e.setSendToCrashlytics(false); break;
            case "7154": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7158": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7162": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7166": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7170": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7174": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7178": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            case "7182": e.setShowErrorToUser(true); e.setSendToCrashlytics(false); break;
            // Any unlisted code ends hidden and unreported, which overrides the constructor's
            // crash-reporting flag of true.
            default: e.setShowErrorToUser(false); e.setSendToCrashlytics(false);
        }

        return e;
    }

    /**
     * Returns the localized message for the code, or null for any code without a case here,
     * including codes flagged for the user such as "7138". A null code throws
     * NullPointerException, as in completeApiException.
     */
    public static String getMessage(APIException e, Context context) {
        // Starts null so that unmatched codes return null rather than a string.
        String message = null;

        switch (e.getApiErrorCode()) {
            case "7020": message = context.getString(R.string.error_7020); break;
            case "7032": message = context.getString(R.string.error_7032); break;
            case "7034": message = context.getString(R.string.error_7032); break;
            case "7038": message = context.getString(R.string.error_7032); break;
            case "7042": message = context.getString(R.string.error_7042); break;
            case "7046": message = context.getString(R.string.error_7046); break;
            case "7054": message = context.getString(R.string.error_7054); break;
            case "7058": message = context.getString(R.string.error_7058); break;
            case "7062": message = context.getString(R.string.error_7062); break;
            case "7074": message = context.getString(R.string.error_7074); break;
            case "7078": message = context.getString(R.string.error_7078); break;
            case "7086": message = context.getString(R.string.error_7086); break;
            case "7090": message = context.getString(R.string.error_7090); break;
            case "7094": message = context.getString(R.string.error_7094); break;
            case "7098": message = context.getString(R.string.error_7098); break;
            case "7102": message = context.getString(R.string.error_7102); break;
            case "7110": message = context.getString(R.string.error_7110); break;
            case "7114": message = context.getString(R.string.error_7114); break;
            case "7118": message = context.getString(R.string.error_7118); break;
            case "7142": message = context.getString(R.string.error_7142); break;
            case "7146":
                // insert the last number found in the API message between the two message parts
                Pattern lastInteger = Pattern.compile("(\\d+)(?!.*\\d)");
                Matcher matcher = lastInteger.matcher(e.getApiErrorMessage());
                // With no digit in the text the number stays empty, and the result reads part one,
                // two spaces, then part two.
                String foundString = "";
                if (matcher.find()) {
                    foundString = matcher.group();
                }
                // Single spaces surround the number, so the result is part one, " 345 ", then part
                // two.
                message = context.getString(R.string.error_7146_1) + " " + foundString + " " +
                        context.getString(R.string.error_7146_2);
                break;
            case "7154": message = context.getString(R.string.error_7154); break;
            case "7158": message = context.getString(R.string.error_7158); break;
            case "7162": message = context.getString(R.string.error_7162); break;
            case "7166": message = context.getString(R.string.error_7166); break;
            case "7170": message = context.getString(R.string.error_7170); break;
            case "7174": message = context.getString(R.string.error_7174); break;
            case "7178": message = context.getString(R.string.error_7178); break;
            case "7182": message = context.getString(R.string.error_7182); break;
        }

        return message;
    }
}
