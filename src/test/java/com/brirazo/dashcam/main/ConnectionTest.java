/*
 * Robolectric tests of how MainActivity connects to a DashcamStandIn camera: the first connect,
 * the language and time pushed after connecting, reconnects after an outside restart and after a
 * factory reset, and the warning and notification for outdated firmware. MainFlow.main builds the
 * connected activity, and the camera field comes from MainFlow. iconOf and text read the main
 * screen's Wi-Fi icon and text views.
 */
package com.brirazo.dashcam.main;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.LoadingActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.settings.fragment.SettingFragment;
import com.brirazo.dashcam.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.DashcamStandIn;

/** The main screen's connection to the camera: connect, reconnect, language and time, firmware notification. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends MainFlow {


    @Test
    public void firstConnectShowsHomeWithTheCamerasEventCount() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().set("gsensor_evt_count", 4));
        MainActivity main = MainFlow.main(false).get();

        assertTrue(AppState.getInstance().isEnabled());
        // Status 1 is the value reported once the connection is up.
        assertEquals(1, AppState.getInstance().getStatus());
        assertEquals(R.drawable.common_symbol_green, iconOf(main));
        assertTrue(new SettingPreferences(main).getBoolean("KEY_CONNECT_FLAG", false));
        assertEquals("Home", text(main, R.id.title));
        assertEquals("4", text(main, R.id.tv_g_shock));
        assertTrue(camera.requests().contains("get ?settings"));
        // the phone's language (en) is the camera's (0): nothing to push
        assertEquals(0, camera.count("language"));
    }

    @Test
    public void phoneLanguageAndTimeArePushedAfterConnect() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().set("language", 3));
        MainActivity main = MainFlow.main(true).get();

        // The phone's language, which maps to 0, differs from the camera's 3, so it is sent and
        // then stored in the preferences.
        assertTrue(camera.requests().contains("set ?language=0"));
        assertEquals(0, camera.intValue("language"));
        assertEquals(0, new SettingPreferences(main).getInt("language", -1));
        // The date and time go to port 8082 through req-set.cgi; the test waits for that request
        // before reading it.
        assertTrue(camera.waitForRequest("8082 GET /req-set.cgi?lang=", 5000));
        LocalDateTime sent = LocalDateTime.parse(camera.lastDateTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        // The date and time sent must be within a minute of the test's own clock.
        assertTrue(Duration.between(sent, LocalDateTime.now()).abs().getSeconds() < 60);
    }

    @Test
    public void reconnectsWhenTheCameraIsBackAfterARestart() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        ActivityController<MainActivity> controller = MainFlow.main(true);
        MainActivity main = controller.get();

        camera.restart(1000);                        // the camera's Wi-Fi goes down with it
        AppHarness.wifiBroadcast(false);
        // Gives 300 ms for the Wi-Fi broadcast to take effect.
        run(300);
        assertFalse(AppState.getInstance().isEnabled());
        assertEquals(R.drawable.common_symbol_red, iconOf(main));

        // The log is cleared only once the camera is back, so the next contains() check sees only
        // requests from the reconnect.
        runUntil(() -> !camera.isOffline(), 30000);
        camera.clearRequests();
        AppHarness.wifiBroadcast(true);               // the phone joins the camera's network again
        assertTrue(runUntil(() -> AppState.getInstance().isEnabled(), 15000));
        assertEquals(R.drawable.common_symbol_green, iconOf(main));
        assertTrue(camera.requests().contains("get ?settings"));

        // a restart the app asks for (factory reset): the loading screen waits it out, then onResume reconnects
        camera.setRebootMillis(1000);
        run(700);
        main.findViewById(R.id.btn_menu).performClick();
        assertTrue(runUntil(() -> main.getFragmentStack().getCurrentFragment() instanceof SettingFragment, 5000));
        AppHarness.clickButton(main.getWindow().getDecorView(), R.id.btn_factory_default);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        // Two reboots: the earlier restart and the one the factory reset asked for.
        assertTrue(runUntil(() -> camera.rebootCount() == 2, 5000));
        run(500);
        assertFalse(AppState.getInstance().isEnabled());
        assertTrue(main.getFragmentStack().getCurrentFragment() instanceof HomeFragment);
        // The factory reset started LoadingActivity; here it is built by hand from the intent the
        // activity queued.
        Intent loadingIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loadingIntent.getComponent().getClassName());
        // Main is paused and stopped while the loading screen is in front, so restart().resume()
        // below drives the onResume that reconnects.
        controller.pause().stop();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        assertTrue(runUntil(loading::isFinishing, 15000));
        assertFalse(camera.isOffline());
        controller.restart().resume();
        assertTrue(runUntil(() -> AppState.getInstance().isEnabled(), 15000));
        assertEquals(R.drawable.common_symbol_green, iconOf(main));
    }

    @Test
    public void outdatedFirmwareIsNotifiedWhenTheCameraIsOutOfReach() {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().set("fw_version", "1.00"));
        ActivityController<MainActivity> controller = MainFlow.main(true);
        MainActivity main = controller.get();
        // Right after connecting, the latest dialog is the firmware warning.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.dialog_warning), ((TextView) warning.findViewById(R.id.tv_message)).getText().toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted while the camera is in reach.
        assertEquals(0, shadowOf(notifications).size());

        camera.setOffline(true);                      // the camera is switched off
        AppHarness.wifiBroadcast(false);
        controller.pause().stop();
        controller.restart().resume();                // the user comes back to the app
        run(3000);

        assertFalse(AppState.getInstance().isEnabled());
        // getNotification looks the notification up by its id.
        Notification notification = shadowOf(notifications).getNotification(2350);
        assertNotNull(notification);
        assertEquals(main.getString(R.string.txt_fw_noti), shadowOf(notification).getContentText().toString());
    }

    private static int iconOf(MainActivity main) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, which is
        // compared with the R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(R.id.iv_wifi_status)).getDrawable()).getCreatedFromResId();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
