package com.nornelix.main.tasks;

/**
 * Used as a cache lookup, where returning null means a miss.
 */
public interface Function<T, R> {

    /**
     * Computes a result.
     * @param t the object the function acts on
     * @return the result of the function
     */
    R apply(T t);

}
