package com.brirazo.dashcam.main;

import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.InitialSetupActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.StoragePaths;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The app's start for the main-screen tests, and the process-wide state they reset. */
final class MainFlow {

    private MainFlow() {
    }

    /** The app's singletons and static timers outlive a test under Robolectric; a new process starts without them. */
    static void newProcess() {
        setStatic(AppState.class, "instance", null);
        setStatic(CameraApi.class, "instance", null);
        setStatic(StoragePaths.class, "instance", null);
        setStatic(MainActivity.class, "lastBackPressTime", 0L);
        setStatic(InitialSetupActivity.class, "lastBackPressTime", 0L);
        setStatic(HomeFragment.class, "lastTapTime", 0L);
        setStatic(HomeFragment.class, "tapCount", 0);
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

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
