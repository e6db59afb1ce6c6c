package com.brirazo.dashcam.main;

import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.state.AppState;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.DashcamStandIn;


/** The app's start for the main-screen tests, each in a new app process, with the camera stand-in stopped after it. */
abstract class MainFlow {

    DashcamStandIn camera;

    @Before
    public void setUp() {
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        if (camera != null) camera.stop();
        AppHarness.newProcess();
    }

    /** Starts the app from the splash, Wi-Fi on, the start-up screens accepted before; returns the splash. */
    static SplashActivity splash(boolean connectedBefore) {
        AppHarness.wifiOn();
        AppHarness.acceptedBefore(connectedBefore);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        return splash;
    }

    /** From the splash to the main screen (through the tutorial's continue on a first connection); waits for the connect to settle. */
    static ActivityController<MainActivity> main(boolean connectedBefore) {
        Activity screen = splash(connectedBefore);
        if (!connectedBefore) {
            screen = AppHarness.next(screen);
            AppHarness.clickButton(screen.getWindow().getDecorView(), R.id.btn_continue);
        }
        return open(screen, true);
    }

    /** Brings up the MainActivity the given screen started and lets its connect attempt end (connected, or not). */
    static ActivityController<MainActivity> open(Activity from, boolean reachable) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (reachable) {
            runUntil(() -> AppState.getInstance().isEnabled(), 15000);
        }
        AppHarness.run(1500);
        return main;
    }

}
