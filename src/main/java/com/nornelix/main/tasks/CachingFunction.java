package com.nornelix.main.tasks;

/**
 * A cache write step; unlike NetworkFunction it declares no checked exception.
 */
public interface CachingFunction<T,R> {

    /**
     * Computes a result.
     * @param t the object the function acts on
     * @return the result of the function
     */
    R apply(T t);
}
