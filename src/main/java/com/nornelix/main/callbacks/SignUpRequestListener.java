/*
 * Callback that reports sign-up success, or failure with a server request exception.
 */
package com.nornelix.main.callbacks;

import com.nornelix.main.exception.HDServerRequestException;

public interface SignUpRequestListener {

    void SignUpSuccessful();

    void SignUpFailure(HDServerRequestException e);

}
