package com.nornelix.main.tasks;

/**
 * The tasks pass their request ID to it once fully finished.
 */
public interface Consumer<T> {

    /**
     * Acts on a value.
     *
     * @param t the value to act on
     */
    void consume(T t);
}
