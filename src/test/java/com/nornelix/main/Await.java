package com.nornelix.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornelix.main.callbacks.DataRequestListener;
import com.nornelix.main.exception.HDServerRequestException;

import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the main looper until a condition holds (the app's callbacks arrive there from
 * its worker threads), and a listener that records one result.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Records the result or the error of one request. */
    public static class Result<T> implements DataRequestListener<T> {
        public volatile boolean done;
        public T data;
        public HDServerRequestException error;

        @Override
        public void onDataAvailable(T data) {
            this.data = data;
            done = true;
        }

        @Override
        public void onError(HDServerRequestException e) {
            error = e;
            done = true;
        }

        public T get() {
            until("a result", () -> done);
            if (error != null) {
                throw new AssertionError("request failed", error);
            }
            return data;
        }

        public HDServerRequestException failure() {
            until("a result", () -> done);
            return error;
        }
    }
}
