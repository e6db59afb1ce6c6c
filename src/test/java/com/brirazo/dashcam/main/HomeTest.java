/*
 * Drives MainActivity's Home screen against a camera built with default options. Each test starts
 * the app through MainFlow, clicks views by id, then checks which fragment tops the activity's
 * fragment stack and what the title bar reads. The helpers tap and back assert as they go, so a
 * wrong screen fails at the step that caused it rather than later. Each test gets a fresh app
 * process from MainFlow's setUp and tearDown, which also stop the camera assigned to the inherited
 * field.
 */
package com.brirazo.dashcam.main;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.InformationActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.TutorialActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.fragment.firmware.SoftwareFragment;
import com.brirazo.dashcam.fragment.gallery.GalleryFragment;
import com.brirazo.dashcam.fragment.gallery.GalleryTotalFragment;
import com.brirazo.dashcam.live.UdpLiveFragment;
import com.brirazo.dashcam.settings.fragment.SettingFragment;
import com.brirazo.dashcam.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.DashcamStandIn;

/** Home and the main screen's shell: the buttons, the first-run check, the info icon, Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends MainFlow {


    @Test
    public void homeButtonsReachEachScreen() {
        // Assigned to the inherited field so that MainFlow's tearDown stops it; it must exist
        // before main(true) starts the app.
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        // main(true) skips the tutorial, waits up to 15000 ms for AppState to report enabled, then
        // runs a further 1500 ms before handing back the controller.
        MainActivity main = MainFlow.main(true).get();

        tap(main, R.id.btn_live, UdpLiveFragment.class, "Live view");
        // Live view is checked on the camera's request log as well as on screen, polled for up to
        // 5000 ms.
        assertTrue(runUntil(() -> camera.requests().contains("udp live=0"), 5000));
        back(main);
        tap(main, R.id.btn_recordings, GalleryTotalFragment.class, "Recordings");
        back(main);
        tap(main, R.id.btn_menu, SettingFragment.class, "Settings");
        back(main);
        // No title is passed, so tap skips the title check; the event flag in the fragment's
        // arguments is what tells this list apart from the plain recordings list.
        tap(main, R.id.btn_gshock_event, GalleryFragment.class, null);
        assertTrue(top(main).getArguments().getBoolean("event"));
        // The event list is read from the camera, so at least one filelist request must arrive.
        assertTrue(runUntil(() -> camera.count("filelist") > 0, 5000));
        back(main);
        // The test expects five clicks on the version text, each followed by 100 ms, to be enough
        // to open SoftwareFragment.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.ic_home_version_info).performClick();
            run(100);
        }
        assertTrue(top(main) instanceof SoftwareFragment);
        assertEquals("Software", title(main));
    }

    @Test
    public void firstRunOffersTheTutorialWhileTheCameraCannotBeReached() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        // Offline before the app starts, so the first start sees no camera.
        camera.setOffline(true);
        // open with reachable false skips the wait for AppState and only runs the fixed 1500 ms;
        // splash(true) marks the start-up screens accepted, yet the activity still reports first
        // run.
        MainActivity main = MainFlow.open(MainFlow.splash(true), false).get();
        assertTrue(main.isFirstRun());

        main.findViewById(R.id.btn_live).performClick();
        // The 3000 ms give the tap's attempt time to end before the started activity is read.
        run(3000);
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The isMainActivity extra must be true, and Home must still top the stack underneath the
        // tutorial.
        assertTrue(tutorial.getBooleanExtra("isMainActivity", false));
        assertTrue(top(main) instanceof HomeFragment);

        camera.setOffline(false);                     // in reach again: the same tap connects and opens live view
        // 700 ms pass with the camera back before the same button is tapped again.
        run(700);
        tap(main, R.id.btn_live, UdpLiveFragment.class, "Live view");
        assertTrue(AppState.getInstance().isEnabled());
        // With the camera reachable the tap opens live view and starts no second tutorial.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void infoIconOpensTheInformationScreen() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        MainActivity main = MainFlow.main(true).get();

        main.findViewById(R.id.iv_info).performClick();
        run(100);
        // InformationActivity is its own activity, so it is read with AppHarness.next rather than
        // from the fragment stack.
        assertTrue(AppHarness.next(main) instanceof InformationActivity);
    }

    @Test
    public void backTwiceOnHomeExits() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        MainActivity main = MainFlow.main(true).get();
        tap(main, R.id.btn_recordings, GalleryTotalFragment.class, "Recordings");

        main.onBackPressed();                         // from another screen Back goes Home
        run(300);
        assertTrue(top(main) instanceof HomeFragment);
        // Back from another screen returns Home without a toast; only Back on Home itself starts
        // the exit warning.
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        // The first Back on Home only warns; the activity stays until the second one.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Taps a Home button and waits for the screen it opens. */
    private static void tap(MainActivity main, int id, Class<? extends Fragment> screen, String title) {
        main.findViewById(id).performClick();
        // Polls up to 10000 ms for the expected fragment class, using its simple name as the
        // failure message; the extra 300 ms let the title update before it is read.
        assertTrue(screen.getSimpleName(), runUntil(() -> screen.isInstance(top(main)), 10000));
        run(300);
        if (title != null) assertEquals(title, title(main));
    }

    private static void back(MainActivity main) {
        // Uses the title bar's back button, not onBackPressed, and asserts Home is on top again
        // after 700 ms.
        main.findViewById(R.id.btn_title_back).performClick();
        run(700);
        assertTrue(top(main) instanceof HomeFragment);
    }

    private static Fragment top(MainActivity main) {
        // Every screen check in this class reads the top from MainActivity's fragment stack
        // through this method.
        return main.getFragmentStack().getCurrentFragment();
    }

    private static String title(MainActivity main) {
        // The title bar's text; tap compares it only when a title is given.
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }
}
