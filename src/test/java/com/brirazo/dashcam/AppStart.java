package com.brirazo.dashcam;

import static com.brirazo.dashcam.AppHarness.click;
import static com.brirazo.dashcam.AppHarness.next;
import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.DashcamStandIn;

/**
 * The start (README): runs the app from SplashActivity as Android would, against the camera stand-in on 127.0.0.1,
 * through the screens a first-time user sees to the main screen, printing each screen and saving its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int screens;

    @Test
    public void start() {
        DashcamStandIn camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        try {
            AppHarness.wifiOn();
            Activity screen = show(Robolectric.buildActivity(SplashActivity.class).setup().get());
            run(1500);
            screen = show(next(screen));                 // information (jurisdiction)
            click(screen, R.id.btn_left);
            screen = show(next(screen));                 // terms of use: read to the bottom, accept
            screen.findViewById(R.id.county_of_use_web_view).scrollTo(0, 100000);
            run(100);
            click(screen, R.id.btn_left);
            screen = show(next(screen));                 // overlay tutorial: any tap closes it
            click(screen, R.id.root_view);
            screen = show(next(screen));                 // tutorial: continue
            AppHarness.clickButton(screen.getWindow().getDecorView(), R.id.btn_continue);
            Activity main = next(screen);
            runUntil(() -> AppState.getInstance().isEnabled(), 15000);
            run(1000);
            show(main);
            System.out.println("connected: " + AppState.getInstance().isEnabled());
        } finally {
            camera.stop();
        }
    }

    private Activity show(Activity screen) {
        if (screen == null) {
            throw new IllegalStateException("no next screen");
        }
        run(300);
        String name = (++screens) + "-" + screen.getClass().getSimpleName();
        System.out.println("screen: " + name + " -> " + AppHarness.screenshot(screen, name));
        return screen;
    }
}
