/*
 * Callback that reports a login as successful, or as failed with a server request exception.
 */
package com.nornelix.main.callbacks;

import com.nornelix.main.exception.HDServerRequestException;

public interface LogInRequestListener {

    void loginSuccessful();

    void loginFailure(HDServerRequestException e);

}
