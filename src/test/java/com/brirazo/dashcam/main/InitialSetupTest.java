/*
 * Runs the first setup of a camera in mode "open". The splash starts InitialSetupActivity, which
 * fills the password field from the camera and enables Apply only for a password that passes its
 * rules. Apply then sends the Wi-Fi settings and the stage 1 confirm, in that order. A good setup
 * leaves the camera in mode "normal", starts LoadingActivity while it restarts, finishes with
 * RESULT_OK and stores KEY_CONNECT_FLAG, and the splash's result then leads to Home. A camera that
 * drops out between the two requests leaves the setup open with Apply enabled.
 */
package com.brirazo.dashcam.main;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.InitialSetupActivity;
import com.brirazo.dashcam.activity.LoadingActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.DashcamStandIn;

/** First setup of a camera in mode "open": new password, stage 1 confirmed, the camera's restart waited out, then Home. */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupTest extends MainFlow {


    @Test
    public void firstSetupSetsThePasswordAndTheNextConnectReachesHome() {
        // The camera starts in mode "open" with a 2000 ms reboot option; the test later expects
        // exactly one reboot.
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().mode("open").rebootMillis(2000));
        SplashActivity splash = MainFlow.splash(false);
        // peek rather than get leaves the intent queued for AppHarness.next, and keeps it for
        // handing the splash its result at the end.
        Intent setupIntent = shadowOf(splash).peekNextStartedActivity();
        InitialSetupActivity setup = AppHarness.next(splash);
        EditText password = setup.findViewById(R.id.et_ssid);
        // The field fills from the camera's reply to get ?wifi_ap_password; the test waits up to
        // 5000 ms for that current value.
        assertTrue(runUntil(() -> "Abcdefgh1!".equals(password.getText().toString()), 5000));
        assertTrue(camera.requests().contains("get ?wifi_ap_password"));

        View apply = setup.findViewById(R.id.btn_apply_initial_setup).findViewById(R.id.btn_common);
        // Each of these five misses exactly one rule, so Apply must stay disabled for every one of
        // them.
        for (String weak : Arrays.asList("Abcdef1!", "abcdefgh12!", "ABCDEFGH12!", "Abcdefghij!", "Abcdefgh123")) {
            password.setText(weak);                   // too short, no upper or lower case letter, no digit, no special
            assertFalse(weak, apply.isEnabled());
        }
        password.setText("New pass&word12");          // the space and the & are not taken
        // The field drops the rejected characters as the text is set, so it holds the rest; that
        // rest has no special character, so Apply stays off, while the underscore below counts as
        // one.
        assertEquals("Newpassword12", password.getText().toString());
        assertFalse(apply.isEnabled());
        password.setText("Newpass_word12");
        assertTrue(apply.isEnabled());

        // Clearing the log lets the exact two-request list below be compared without the earlier
        // reads.
        camera.clearRequests();
        AppHarness.clickButton(setup.getWindow().getDecorView(), R.id.btn_apply_initial_setup);
        assertTrue(runUntil(() -> camera.requests().contains("set ?stage1_confirm"), 15000));
        List<String> sent = camera.requests();
        // Nothing else is sent and the order is fixed: the Wi-Fi set with the SSID DASHCAM, the
        // new password and band 0 first, then the stage 1 confirm.
        assertEquals(Arrays.asList("set ?wifi_ap_ssid=DASHCAM&wifi_ap_password=Newpass_word12&wifi_ap_band=0", "set ?stage1_confirm"), sent);
        assertEquals("Newpass_word12", camera.value("wifi_ap_password"));
        // After the confirm the camera reports mode "normal".
        assertEquals("normal", camera.mode());
        run(300);
        assertEquals(setup.getString(R.string.save_success_reboot),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
        Intent loadingIntent = shadowOf(setup).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loadingIntent.getComponent().getClassName());

        run(5000);                                    // the setup screen closes, the spinner stays while the camera restarts
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // KEY_CONNECT_FLAG must be stored as true before the splash is given its result.
        assertTrue(new SettingPreferences(setup).getBoolean("KEY_CONNECT_FLAG", false));
        // Robolectric does not launch started activities, so the loading screen is built from the
        // captured intent; it must finish on its own within 20000 ms.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        assertTrue(runUntil(loading::isFinishing, 20000));
        assertEquals(1, camera.rebootCount());

        // The splash gets RESULT_OK for the intent peeked at the start, after which it has started
        // MainActivity for open to pick up.
        shadowOf(splash).receiveResult(setupIntent, Activity.RESULT_OK, null);
        MainActivity main = MainFlow.open(splash, true).get();
        assertTrue(AppState.getInstance().isEnabled());
        assertTrue(main.getFragmentStack().getCurrentFragment() instanceof HomeFragment);
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity may start nothing or some other activity, but never the setup again.
        assertTrue(next == null || !InitialSetupActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void aFailedConfirmLeavesApplyForAnotherTry() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().mode("open"));
        InitialSetupActivity setup = AppHarness.next(MainFlow.splash(false));
        EditText password = setup.findViewById(R.id.et_ssid);
        // Waits only for any password to load; the loaded default is applied unchanged.
        assertTrue(runUntil(() -> password.length() > 0, 5000));
        View apply = setup.findViewById(R.id.btn_apply_initial_setup).findViewById(R.id.btn_common);
        apply.performClick();
        assertTrue(camera.waitForRequest("set ?wifi_ap_ssid", 5000));
        camera.setOffline(true);                      // the password is saved, then the camera drops out before the confirm
        // The progress view going away marks the end of the attempt; the test waits up to 15000 ms
        // for it.
        assertTrue(runUntil(() -> !setup.findViewById(R.id.progress).isShown(), 15000));
        assertEquals(setup.getString(R.string.save_failed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
        assertFalse(setup.isFinishing());
        // The failure keeps the activity open and Apply enabled, so the same password can be sent
        // again.
        assertTrue(apply.isEnabled());
    }
}
