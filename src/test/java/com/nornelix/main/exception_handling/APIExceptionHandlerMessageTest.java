/*
 * Checks how APIExceptionHandler.getMessage turns an APIException's code and API message into user
 * text. A listed code gets its string resource and an unknown code gets null. The 7146 limit code
 * builds its text around a number taken from the API message.
 */
package com.nornelix.main.exception_handling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.nornelix.main.R;
import com.nornelix.main.exception.APIException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIExceptionHandlerMessageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps the code and API message in an APIException whose first argument is null, then asks
     * the handler for the text under the Robolectric application context.
     */
    private String messageFor(String code, String apiMessage) {
        return APIExceptionHandler.getMessage(new APIException(null, code, apiMessage), context);
    }

    @Test
    public void listedCodeGetsItsOwnTextAndUnknownCodeGetsNone() {
        assertEquals(context.getString(R.string.error_7042), messageFor("7042", "wrong password"));
        assertNull(messageFor("9999", "something"));
    }

    @Test
    public void limitErrorInsertsTheLastNumberOfTheApiMessage() {
        String expected = context.getString(R.string.error_7146_1) + " 12 "
                + context.getString(R.string.error_7146_2);
        // The API message holds 42, 3 and 12. Only the last number, 12, is placed between the two
        // halves of the limit text, with one space on each side.
        assertEquals(expected, messageFor("7146", "user 42 has 3 of 12 playlists"));
    }
}
