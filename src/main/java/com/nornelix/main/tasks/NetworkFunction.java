package com.nornelix.main.tasks;

import com.nornelix.main.exception.HDServerRequestException;

/**
 * The network step of a task; a thrown exception reaches the callback's onError.
 */
public interface NetworkFunction<T, R> {

    /**
     * Computes a result, or throws an exception if unable to do so.
     * @param t the object the function acts on
     * @return the result of the function
     * @throws com.nornelix.main.exception.HDServerRequestException if unable to compute a result
     */
    R apply(T t) throws HDServerRequestException;
}
