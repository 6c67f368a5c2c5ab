/*
 * Callback for sending data; it only receives failures, as a server request exception.
 */
package com.nornelix.main.callbacks;

import com.nornelix.main.exception.HDServerRequestException;

public interface DataSendListener {

    void onError(HDServerRequestException e);

}
