package com.nornelix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stub service runs, Robolectric hosts the app, the manifest's launcher
 * starts, the intro video completes as on a device, and target/app-start.png shows the screen the app lands on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHost.PHONE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity intro = AppHost.launch(launch);
        AppHost.finishIntro(intro);
        Activity landed = AppHost.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("The app landed on " + landed.getClass().getSimpleName() + ": "
                + AppHost.screenshot(landed, "target/app-start.png"));
    }
}
