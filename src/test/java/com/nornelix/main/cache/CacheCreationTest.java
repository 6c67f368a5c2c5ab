/*
 * Checks only that a Cache can be built from the Robolectric application with a null second
 * argument without throwing.
 */
package com.nornelix.main.cache;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheCreationTest {

    @Test
    public void cacheStartsInThisJvm() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(new Cache(app, null));
    }
}
