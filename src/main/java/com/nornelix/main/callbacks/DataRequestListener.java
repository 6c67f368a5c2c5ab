/*
 * Generic callback that delivers requested data of type T, or a server request exception.
 */
package com.nornelix.main.callbacks;

import com.nornelix.main.exception.HDServerRequestException;

public interface DataRequestListener<T> {

    void onDataAvailable(T data);

    void onError(HDServerRequestException e);

}
