/*
 * Robolectric tests of the rules behind the settings screens, run against a DashcamStandIn camera
 * that logs each request it receives. The first test calls CameraApi directly. The others use
 * start from SettingsScreens to boot from SplashActivity to a connected Home, then work the
 * screens through openSetting, pick, press, toggle and backHome. Requests are answered
 * asynchronously, so every check waits with runUntil. The camera field is shared with
 * SettingsScreens, whose After hook stops it whether a test assigns it itself or through start.
 */
package com.brirazo.dashcam.settings;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.settings.fragment.SettingFragment;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.DashcamStandIn;

/** The rules the settings jobs rest on: the keys left out of a request, the Wi-Fi form's validation, the screens offline. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest extends SettingsScreens {

    @Test
    public void recordingAndOverlayRequestsLeaveOutKeys() {
        // Assigning the inherited field is what lets stopCamera shut this camera down after the
        // test; no activity is started here, only CameraApi.
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        CameraApi api = CameraApi.getInstance(AppHarness.context());
        List<String> answers = new ArrayList<>();
        // Both outcomes append to one list, so the loop only counts answers; the later comparison
        // with six "OK" strings is what proves that none failed.
        HttpHelper.ResponseListener listener = new HttpHelper.ResponseListener() {
            @Override
            public void onSuccess(String result) {
                answers.add(result);
            }

            @Override
            public void onError(String error) {
                answers.add(error);
            }
        };
        // a negative value leaves its key out; parking mode 4 also leaves out the parking sensor and radar
        Runnable[] calls = {
                () -> api.setRecordingOptions(1, 4, -1, 2, 3, 5, listener),
                () -> api.setRecordingOptions(-1, 0, 1, -1, -1, 2, listener),
                () -> api.setRecordingOptions(-1, -1, -1, -1, -1, -1, listener),
                () -> api.setOverlayOptions(-1, 0, -1, listener),
                () -> api.setOverlayOptions(1, -1, 3, listener),
                () -> api.setOverlayOptions(-1, -1, -1, listener)};
        // Each call waits up to 5000 ms for its own answer before the next one starts, so
        // camera.requests() keeps the order of the array.
        for (Runnable call : calls) {
            // The size is read before the call so that an answer arriving quickly is still
            // counted.
            int before = answers.size();
            call.run();
            assertTrue(runUntil(() -> answers.size() > before, 5000));
        }
        // Tracing the first call (1, 4, -1, 2, 3, 5): parking mode 4 drops itself, the parking
        // sensor 3 and the radar 5, and the -1 drops its key, leaving rec_driving_mode=1 and
        // rec_gsensor_lv_driving=2. Calls with all arguments negative still send a bare "set ?".
        assertEquals(java.util.Arrays.asList(
                "set ?rec_driving_mode=1&rec_gsensor_lv_driving=2",
                "set ?rec_parking_mode=0&rec_cam_channel=1&rec_radar_lv=2",
                "set ?",
                "set ?ovl_position=0",
                "set ?ovl_date_time=1&ovl_speed_unit=3",
                "set ?"), camera.requests());
        assertEquals(java.util.Collections.nCopies(6, "OK"), answers);
        assertEquals(0, camera.intValue("rec_parking_mode"));
        // No request above carries rec_gsensor_lv_parking, so this 3 is the value the camera held
        // under its default options.
        assertEquals(3, camera.intValue("rec_gsensor_lv_parking"));
        // The 3 comes from the fifth call, setOverlayOptions(1, -1, 3).
        assertEquals(3, camera.intValue("ovl_speed_unit"));
    }

    @Test
    public void hiddenRowsAreLeftOutOfTheRequests() {
        // parking mode 4 hides the parking rows; country 2 hides the overlay's position and speed rows;
        // security LED 2 with firmware above 1.00 hides the LED row
        start(DashcamStandIn.Options.defaults(), camera -> {
            // These values are set before the app starts, so the screens read them on their first
            // load.
            camera.setValue("rec_parking_mode", 4);
            camera.setValue("country", 2);
            camera.setValue("security_led", 2);
        });
        View s = openSetting(R.id.btn_recording_mode).getView();
        for (int row : new int[]{R.id.menu_parking_mode, R.id.menu_parking_g_sensor, R.id.menu_radar}) {
            assertEquals(View.GONE, s.findViewById(row).getVisibility());
        }
        pick(s, R.id.menu_driving_g_sensor, text(R.string.lv_01_low));
        press(s, R.id.btn_apply_recording_mode_setting);
        assertTrue(runUntil(() -> text(R.string.save_success).equals(toast()), 5000));
        // Only the hidden rows are dropped; the visible driving mode and channel are sent at their
        // loaded 0 even though unchanged, and the picked option sends rec_gsensor_lv_driving=1.
        assertTrue(camera.requests().contains("set ?rec_driving_mode=0&rec_cam_channel=0&rec_gsensor_lv_driving=1"));
        // The hidden parking mode keeps 4 because its key was never sent.
        assertEquals(4, camera.intValue("rec_parking_mode"));

        backHome();
        s = openSetting(R.id.btn_video_overlay).getView();
        for (int row : new int[]{R.id.menu_position, R.id.menu_speed, R.id.menu_unit}) {
            assertEquals(View.GONE, s.findViewById(row).getVisibility());
        }
        // The toggle flips from its loaded state; the wait below shows the result is 0.
        click(toggle(s, R.id.menu_date_time));
        press(s, R.id.layout_apply_overlay_setting_button);
        assertTrue(runUntil(() -> camera.intValue("ovl_date_time") == 0, 5000));
        assertTrue(camera.requests().contains("set ?ovl_date_time=0"));
        // The hidden speed unit keeps its earlier value 1 on the camera.
        assertEquals(1, camera.intValue("ovl_speed_unit"));

        backHome();
        s = openSetting(R.id.btn_system_setting).getView();
        assertEquals(View.GONE, s.findViewById(R.id.menu_security_led).getVisibility());
        // Apply stays disabled until some value differs from what the screen loaded.
        assertFalse(enabled(s, R.id.btn_apply_system_setting));  // nothing changed
        ((android.widget.SeekBar) s.findViewById(R.id.sb_volume)).setProgress(4);
        press(s, R.id.btn_apply_system_setting);
        assertTrue(runUntil(() -> camera.intValue("speaker_volume") == 4, 5000));
        // Changing the volume sends nothing for the hidden LED row, so the camera keeps 2.
        assertEquals(2, camera.intValue("security_led"));  // the hidden value kept
    }

    @Test
    public void wifiFormValidation() {
        start(DashcamStandIn.Options.defaults());
        View s = openSetting(R.id.btn_wifi_connection).getView();
        EditText ssid = s.findViewById(R.id.et_ssid);
        EditText password = s.findViewById(R.id.et_password);
        View ssidError = s.findViewById(R.id.tv_ssid_validation);
        // The password field is filled from the camera after the screen opens, so the checks below
        // must wait for it.
        assertTrue(runUntil(() -> "Abcdefgh1!".equals(password.getText().toString()), 5000));

        // the SSID: 1 to 27 characters, letters, digits, spaces and the listed signs only
        ssid.setText("");
        assertEquals(View.VISIBLE, ssidError.getVisibility());
        assertEquals(text(R.string.wrong_ssid_length), ((android.widget.TextView) ssidError).getText().toString());
        assertFalse(enabled(s, R.id.btn_apply_wifi_setting));
        ssid.setText("My \"Cam\" & <Car>");
        // The input filter drops quotes, ampersand and angle brackets but keeps spaces, so " & "
        // becomes two spaces.
        assertEquals("My Cam  Car", ssid.getText().toString());
        assertEquals(View.GONE, ssidError.getVisibility());
        assertTrue(enabled(s, R.id.btn_apply_wifi_setting));
        ssid.setText("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123");
        // Thirty characters typed, cut to the 27 allowed.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0", ssid.getText().toString());
        ssid.setText("DASHCAM");
        assertFalse(enabled(s, R.id.btn_apply_wifi_setting));

        // the password: 10 to 20 characters with an upper and a lower case letter, a digit and a sign; no spaces
        for (String weak : new String[]{"Abcdefg1!", "abcdefgh1!", "ABCDEFGH1!", "Abcdefghi!", "Abcdefghi1"}) {
            password.setText(weak);
            assertFalse(weak, enabled(s, R.id.btn_apply_wifi_setting));
        }
        password.setText("Abcd efgh1_");
        // The space is removed as typed, leaving ten characters with "_" as the sign.
        assertEquals("Abcdefgh1_", password.getText().toString());
        assertTrue(enabled(s, R.id.btn_apply_wifi_setting));
        password.setText("Abcdefgh1!Abcdefgh1!XYZ");
        // Twenty-three characters typed, cut to 20.
        assertEquals("Abcdefgh1!Abcdefgh1!", password.getText().toString());
        assertTrue(enabled(s, R.id.btn_apply_wifi_setting));
        // This is the password loaded at the start, and with it apply is disabled again.
        password.setText("Abcdefgh1!");
        assertFalse(enabled(s, R.id.btn_apply_wifi_setting));
        // Validation alone never sends a set request.
        assertFalse(camera.requests().stream().anyMatch(r -> r.startsWith("set ")));
    }

    @Test
    public void screensAreDisabledWhenNotConnected() {
        start(DashcamStandIn.Options.defaults());
        // The camera goes offline only after the app has connected, so the loss happens while the
        // app is in use.
        camera.setOffline(true);
        // the Wi-Fi screen can't read the password: its form is disabled and the app returns to Home, disconnected
        openSettings();
        main.get().findViewById(R.id.btn_wifi_connection).performClick();
        View s = current().getView();
        // isEnabled turning false marks the disconnect; the extra 300 ms lets the app move back to
        // Home, while s still holds the Wi-Fi screen's view.
        assertTrue(runUntil(() -> !AppState.getInstance().isEnabled(), 10000));
        run(300);
        assertFalse(s.findViewById(R.id.et_ssid).isEnabled());
        assertFalse(s.findViewById(R.id.et_password).isEnabled());
        assertFalse(s.findViewById(R.id.menu_band_speed).isEnabled());
        assertFalse(enabled(s, R.id.btn_apply_wifi_setting));
        assertTrue(current() instanceof HomeFragment);

        // MainActivity's settings tab (navigateToTag) opens the settings offline when the camera can't be reached
        main.get().navigateToTag(3);
        assertTrue(runUntil(() -> current() instanceof SettingFragment, 10000));
        s = current().getView();
        assertFalse(enabled(s, R.id.btn_factory_default));
        s = openRow(R.id.btn_recording_mode);
        assertFalse(s.findViewById(R.id.menu_driving_mode).isEnabled());
        assertFalse(enabled(s, R.id.btn_apply_recording_mode_setting));
        s = openRow(R.id.btn_system_setting);
        assertFalse(s.findViewById(R.id.menu_gps).isEnabled());
        assertFalse(toggle(s, R.id.menu_security_led).isEnabled());
        assertFalse(s.findViewById(R.id.sb_volume).isEnabled());
        assertFalse(enabled(s, R.id.menu_format_sd_card));
        assertFalse(enabled(s, R.id.btn_apply_system_setting));
        s = openRow(R.id.btn_video_overlay);
        assertFalse(toggle(s, R.id.menu_date_time).isEnabled());
        assertFalse(enabled(s, R.id.layout_apply_overlay_setting_button));
        s = openRow(R.id.btn_data_protection);
        assertFalse(toggle(s, R.id.menu_audio_recording).isEnabled());
        assertFalse(enabled(s, R.id.btn_apply_data_protection));
        // Offline, the data protection screen never sent its read request.
        assertFalse(camera.requests().contains("get ?dp_audio_rec"));
    }

    /** Taps a row of the settings list on screen and returns the screen it opened; Back returns to the list. */
    private View openRow(int row) {
        // Unlike openSetting, this starts from the settings list already on screen, stepping back
        // from a detail screen first and waiting 700 ms for the list to return.
        if (!(current() instanceof SettingFragment)) {
            assertEquals("back button shown", View.VISIBLE, main.get().findViewById(R.id.btn_title_back).getVisibility());
            click(main.get().findViewById(R.id.btn_title_back));
            run(700);
        }
        click(main.get().findViewById(row));
        run(300);
        return current().getView();
    }
}
