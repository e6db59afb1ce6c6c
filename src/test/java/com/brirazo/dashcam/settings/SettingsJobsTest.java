/*
 * Exercises each camera settings job reached from Home's settings button, using the
 * SettingsScreens helpers to start, open screens, pick menu entries, press buttons and read
 * toasts. Each job follows the same order. First it checks the values loaded from the camera, with
 * Apply disabled. Then it changes some, applies them, and checks the exact set request, the
 * command that follows it and the camera's stored values. Last it reopens the screen to see those
 * values loaded back, with Apply disabled again. Jobs that end in a restart also see AppState turn
 * disabled, Home on top, one reboot, and the duration waitOutRestart returns.
 */
package com.brirazo.dashcam.settings;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.fragment.settings.DataProtectionFragment;
import com.brirazo.dashcam.fragment.settings.RecordingModeFragment;
import com.brirazo.dashcam.fragment.settings.WifiFragment;
import com.brirazo.dashcam.settings.fragment.SettingFragment;
import com.brirazo.dashcam.settings.fragment.SystemSettingsFragment;
import com.brirazo.dashcam.settings.fragment.VideoOverlayFragment;
import com.brirazo.dashcam.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DashcamStandIn;

/** The camera settings jobs, each from Home's settings button against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends SettingsScreens {

    @Test
    public void wifi() {
        // The 2000 ms reboot option lets the camera come back within waitOutRestart.
        start(DashcamStandIn.Options.defaults().rebootMillis(2000));
        Fragment screen = openSetting(R.id.btn_wifi_connection);
        assertTrue(screen instanceof WifiFragment);
        View s = screen.getView();
        EditText ssid = s.findViewById(R.id.et_ssid);
        EditText password = s.findViewById(R.id.et_password);
        // The password arrives through its own get request after the screen opens; the SSID and
        // the band are checked without waiting.
        assertTrue(runUntil(() -> "Abcdefgh1!".equals(password.getText().toString()), 5000));
        assertTrue(camera.requests().contains("get ?wifi_ap_password"));
        assertEquals("DASHCAM", ssid.getText().toString());
        assertEquals(text(R.string.band_speed_01), shown(s, R.id.menu_band_speed));
        // Apply starts disabled while every value matches what was loaded.
        assertFalse(enabled(s, R.id.btn_apply_wifi_setting));

        ssid.setText("MY CAM");
        password.setText("Newpass12#");
        pick(s, R.id.menu_band_speed, text(R.string.band_speed_02));
        // A new SSID, password and band together enable Apply.
        assertTrue(enabled(s, R.id.btn_apply_wifi_setting));
        press(s, R.id.btn_apply_wifi_setting);
        assertTrue(runUntil(() -> !AppState.getInstance().isEnabled(), 10000));
        run(500);
        // The space in the SSID is sent as it is, and band_speed_02 goes out as wifi_ap_band=1.
        assertTrue(camera.requests().contains("set ?wifi_ap_ssid=MY CAM&wifi_ap_password=Newpass12#&wifi_ap_band=1"));
        // This job follows its set with apply_wifi_param, where the other jobs in this class send
        // save_setting_param.
        assertTrue(camera.requests().contains("cmd ?apply_wifi_param"));
        assertEquals("MY CAM", camera.value("wifi_ap_ssid"));
        assertEquals("Newpass12#", camera.value("wifi_ap_password"));
        assertEquals(1, camera.intValue("wifi_ap_band"));
        // The new Wi-Fi settings end the connection: AppState turns disabled, the restart toast
        // shows, and Home is on top.
        assertEquals(text(R.string.save_success_reboot), toast());
        assertTrue(current() instanceof HomeFragment);
        // waitOutRestart returns a duration the test pins: 12000 here, for the race mode and for
        // the factory reset, and 20000 after a format.
        assertEquals(12000, waitOutRestart());
        assertEquals(1, camera.rebootCount());

        s = openSetting(R.id.btn_wifi_connection).getView();
        EditText reopened = s.findViewById(R.id.et_password);
        // The reopened screen loads what the camera stored, including the new password from its
        // own request.
        assertTrue(runUntil(() -> "Newpass12#".equals(reopened.getText().toString()), 5000));
        assertEquals("MY CAM", ((EditText) s.findViewById(R.id.et_ssid)).getText().toString());
        assertEquals(text(R.string.band_speed_02), shown(s, R.id.menu_band_speed));
        assertFalse(enabled(s, R.id.btn_apply_wifi_setting));
        backgroundAndReturn();
        // After going to the background and back, the title bar's back button must still be
        // visible.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btn_title_back).getVisibility());
    }

    @Test
    public void recordingMode() {
        start(DashcamStandIn.Options.defaults());
        Fragment screen = openSetting(R.id.btn_recording_mode);
        assertTrue(screen instanceof RecordingModeFragment);
        View s = screen.getView();
        // The values loaded for a camera with default options.
        assertEquals(text(R.string.driving_mode_standard), shown(s, R.id.menu_driving_mode));
        assertEquals(text(R.string.channel_front_front_and_rear), shown(s, R.id.menu_channel));
        assertEquals(text(R.string.lv_03_mid), shown(s, R.id.menu_driving_g_sensor));
        assertEquals(text(R.string.parking_mode_radar_gsensor), shown(s, R.id.menu_parking_mode));
        assertEquals(text(R.string.lv_03_mid), shown(s, R.id.menu_parking_g_sensor));
        assertEquals(text(R.string.lv_02_high), shown(s, R.id.menu_radar));
        assertFalse(enabled(s, R.id.btn_apply_recording_mode_setting));

        // parking off turns its sensor and radar off; G-sensor only leaves the radar off
        pick(s, R.id.menu_parking_mode, text(R.string.setting_off));
        // With parking off, the parking sensor shows off and is disabled, and the radar is
        // disabled too.
        assertEquals(text(R.string.setting_off), shown(s, R.id.menu_parking_g_sensor));
        assertFalse(s.findViewById(R.id.menu_parking_g_sensor).isEnabled());
        assertFalse(s.findViewById(R.id.menu_radar).isEnabled());
        assertTrue(enabled(s, R.id.btn_apply_recording_mode_setting));
        pick(s, R.id.menu_parking_mode, text(R.string.parking_mode_only_gsensor));
        assertTrue(s.findViewById(R.id.menu_parking_g_sensor).isEnabled());
        assertFalse(s.findViewById(R.id.menu_radar).isEnabled());
        // G-sensor-only parking enables the parking sensor again but keeps the radar disabled and
        // shown as off.
        assertEquals(text(R.string.setting_off), shown(s, R.id.menu_radar));
        pick(s, R.id.menu_parking_g_sensor, text(R.string.lv_05_high));
        pick(s, R.id.menu_driving_g_sensor, text(R.string.lv_01_low));
        press(s, R.id.btn_apply_recording_mode_setting);
        assertTrue(runUntil(() -> text(R.string.save_success).equals(toast()), 5000));
        // All six values go in one request, each as a number: standard driving 0, G-sensor-only
        // parking 2, front-and-rear channel 0, the driving sensor at lv_01 as 1, the parking
        // sensor at lv_05 as 5, and the radar off as 0.
        assertTrue(camera.requests().contains("set ?rec_driving_mode=0&rec_parking_mode=2&rec_cam_channel=0"
                + "&rec_gsensor_lv_driving=1&rec_gsensor_lv_parking=5&rec_radar_lv=0"));
        assertTrue(camera.requests().contains("cmd ?save_setting_param"));
        assertFalse(enabled(s, R.id.btn_apply_recording_mode_setting));
        // This save needs no restart: Apply turns off and AppState stays enabled.
        assertTrue(AppState.getInstance().isEnabled());

        // race mode records the front only, with the driving sensor off; the camera restarts
        pick(s, R.id.menu_driving_mode, text(R.string.driving_mode_race));
        assertEquals(text(R.string.channel_front_only), shown(s, R.id.menu_channel));
        assertEquals(text(R.string.setting_off), shown(s, R.id.menu_driving_g_sensor));
        assertFalse(s.findViewById(R.id.menu_channel).isEnabled());
        // Race mode forces front only and the driving sensor off, and disables both menus.
        assertFalse(s.findViewById(R.id.menu_driving_g_sensor).isEnabled());
        press(s, R.id.btn_apply_recording_mode_setting);
        // Unlike the first save, the race mode makes the camera restart, so AppState turns
        // disabled.
        assertTrue(runUntil(() -> !AppState.getInstance().isEnabled(), 5000));
        run(500);
        assertEquals(text(R.string.save_success_reboot), toast());
        assertTrue(current() instanceof HomeFragment);
        assertEquals(12000, waitOutRestart());
        assertEquals(1, camera.intValue("rec_driving_mode"));
        assertEquals(1, camera.intValue("rec_cam_channel"));
        assertEquals(0, camera.intValue("rec_gsensor_lv_driving"));
        assertEquals(2, camera.intValue("rec_parking_mode"));
        assertEquals(5, camera.intValue("rec_gsensor_lv_parking"));
        // The camera stores race as 1 and front only as 1, with the driving sensor at 0; the
        // parking values saved earlier are kept.
        assertEquals(0, camera.intValue("rec_radar_lv"));

        s = openSetting(R.id.btn_recording_mode).getView();
        assertEquals(text(R.string.driving_mode_race), shown(s, R.id.menu_driving_mode));
        assertEquals(text(R.string.channel_front_only), shown(s, R.id.menu_channel));
        // Reopened in race mode, the channel menu is still disabled.
        assertFalse(s.findViewById(R.id.menu_channel).isEnabled());
        assertEquals(text(R.string.parking_mode_only_gsensor), shown(s, R.id.menu_parking_mode));
        assertEquals(text(R.string.lv_05_high), shown(s, R.id.menu_parking_g_sensor));
        assertEquals(text(R.string.setting_off), shown(s, R.id.menu_radar));
        assertFalse(enabled(s, R.id.btn_apply_recording_mode_setting));
        backgroundAndReturn();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btn_title_back).getVisibility());
    }

    /** The user leaves the app for another one and comes back. */
    private void backgroundAndReturn() {
        // The same lifecycle calls Android makes when another app comes to the front and the user
        // then returns.
        main.pause().stop();
        main.restart().resume();
        run(1000);
    }

    @Test
    public void system() {
        start(DashcamStandIn.Options.defaults());
        Fragment screen = openSetting(R.id.btn_system_setting);
        assertTrue(screen instanceof SystemSettingsFragment);
        View s = screen.getView();
        // The volume SeekBar sits inside the speaker volume menu, with 3 as the loaded volume.
        SeekBar volume = s.findViewById(R.id.menu_speaker_volume).findViewById(R.id.sb_volume);
        assertEquals(text(R.string.system_gps), shown(s, R.id.menu_gps));
        assertTrue(toggle(s, R.id.menu_security_led).isChecked());
        assertEquals(text(R.string.system_led_dimming_auto), shown(s, R.id.menu_button_led_dimming));
        assertEquals(3, volume.getProgress());
        assertFalse(enabled(s, R.id.btn_apply_system_setting));

        click(toggle(s, R.id.menu_security_led));
        assertTrue(enabled(s, R.id.btn_apply_system_setting));
        click(toggle(s, R.id.menu_security_led));
        // Toggling twice brings the screen back to the loaded values, so Apply is disabled again.
        assertFalse(enabled(s, R.id.btn_apply_system_setting));
        click(toggle(s, R.id.menu_security_led));
        pick(s, R.id.menu_gps, text(R.string.system_both));
        pick(s, R.id.menu_button_led_dimming, text(R.string.system_led_dimming_bright));
        // The third click leaves the LED off; GPS, dimming and volume change as well.
        volume.setProgress(5);
        press(s, R.id.btn_apply_system_setting);
        assertTrue(runUntil(() -> text(R.string.save_success).equals(toast()), 5000));
        // Sent as system_both 3, the LED off 0, bright dimming 2 and volume 5, all in one request.
        assertTrue(camera.requests().contains("set ?position_system=3&security_led=0&btn_led_dimming=2&speaker_volume=5"));
        assertTrue(camera.requests().contains("cmd ?save_setting_param"));
        assertEquals(5, camera.intValue("speaker_volume"));
        assertFalse(enabled(s, R.id.btn_apply_system_setting));

        // backHome and a reopen show the values loaded back from the camera.
        backHome();
        s = openSetting(R.id.btn_system_setting).getView();
        assertEquals(text(R.string.system_both), shown(s, R.id.menu_gps));
        assertFalse(toggle(s, R.id.menu_security_led).isChecked());
        assertEquals(text(R.string.system_led_dimming_bright), shown(s, R.id.menu_button_led_dimming));
        // Here the SeekBar is found straight from the screen's view.
        assertEquals(5, ((SeekBar) s.findViewById(R.id.sb_volume)).getProgress());
        assertFalse(enabled(s, R.id.btn_apply_system_setting));
    }

    @Test
    public void formatSdCard() {
        start(DashcamStandIn.Options.defaults().rebootMillis(2000));
        TextView events = main.get().findViewById(R.id.tv_g_shock);
        // Home's event count shows 1 before the format.
        assertEquals("1", events.getText().toString());
        View s = openSetting(R.id.btn_system_setting).getView();
        press(s, R.id.menu_format_sd_card);
        cancel();
        // Cancelling the dialog sends no format command.
        assertFalse(camera.requests().contains("cmd ?sdcard_format"));
        press(s, R.id.menu_format_sd_card);
        // confirm checks the dialog's message before accepting it.
        confirm(text(R.string.dialog_sd_card_format));
        assertTrue(runUntil(() -> !AppState.getInstance().isEnabled(), 5000));
        run(500);
        assertTrue(camera.requests().contains("cmd ?sdcard_format"));
        // The format leaves the camera with no recordings, then it restarts.
        assertTrue(camera.recordings().isEmpty());
        assertEquals(text(R.string.save_success_reboot), toast());
        assertTrue(current() instanceof HomeFragment);
        assertEquals(20000, waitOutRestart());
        assertEquals(1, camera.rebootCount());
        // Once reconnected, Home's event count shows the count_none text.
        assertEquals(text(R.string.count_none), ((TextView) main.get().findViewById(R.id.tv_g_shock)).getText().toString());
    }

    @Test
    public void videoOverlay() {
        start(DashcamStandIn.Options.defaults());
        Fragment screen = openSetting(R.id.btn_video_overlay);
        assertTrue(screen instanceof VideoOverlayFragment);
        View s = screen.getView();
        assertTrue(toggle(s, R.id.menu_date_time).isChecked());
        assertTrue(toggle(s, R.id.menu_position).isChecked());
        assertTrue(toggle(s, R.id.menu_speed).isChecked());
        assertFalse(toggle(s, R.id.menu_unit).isChecked());
        assertEquals(text(R.string.unit_kmh), toggle(s, R.id.menu_unit).getText().toString());
        // The loaded overlay values; Apply starts disabled.
        assertFalse(enabled(s, R.id.layout_apply_overlay_setting_button));

        // the unit can be changed only while the speed is shown
        click(toggle(s, R.id.menu_speed));
        // The unit switch is disabled while the speed is hidden.
        assertFalse(toggle(s, R.id.menu_unit).isEnabled());
        click(toggle(s, R.id.menu_speed));
        // Turning the speed back on returns to the loaded state, so Apply is disabled again.
        assertFalse(enabled(s, R.id.layout_apply_overlay_setting_button));
        click(toggle(s, R.id.menu_date_time));
        click(toggle(s, R.id.menu_unit));
        assertEquals(text(R.string.unit_mph), toggle(s, R.id.menu_unit).getText().toString());
        press(s, R.id.layout_apply_overlay_setting_button);
        assertTrue(runUntil(() -> text(R.string.save_success).equals(toast()), 5000));
        // Only the two changed keys are sent, date and time off as 0 and mph as 2; the position is
        // left out and stays 1 on the camera.
        assertTrue(camera.requests().contains("set ?ovl_date_time=0&ovl_speed_unit=2"));
        assertTrue(camera.requests().contains("cmd ?save_setting_param"));
        assertEquals(0, camera.intValue("ovl_date_time"));
        assertEquals(1, camera.intValue("ovl_position"));
        assertEquals(2, camera.intValue("ovl_speed_unit"));
        assertFalse(enabled(s, R.id.layout_apply_overlay_setting_button));

        backHome();
        s = openSetting(R.id.btn_video_overlay).getView();
        assertFalse(toggle(s, R.id.menu_date_time).isChecked());
        assertTrue(toggle(s, R.id.menu_position).isChecked());
        assertTrue(toggle(s, R.id.menu_speed).isChecked());
        // The checked unit switch stands for mph.
        assertTrue(toggle(s, R.id.menu_unit).isChecked());
        assertFalse(enabled(s, R.id.layout_apply_overlay_setting_button));
    }

    @Test
    public void dataProtection() {
        start(DashcamStandIn.Options.defaults());
        camera.setValue("dp_audio_rec", 0);      // changed on the camera since the app connected
        Fragment screen = openSetting(R.id.btn_data_protection);
        assertTrue(screen instanceof DataProtectionFragment);
        View s = screen.getView();
        // The screen reads its values from the camera when it opens; the hidden progress view
        // marks that the read is done, so the audio value changed on the camera shows.
        assertTrue(runUntil(() -> s.findViewById(R.id.progress).getVisibility() == View.GONE, 5000));
        assertTrue(camera.requests().contains("get ?dp_audio_rec"));
        assertFalse(toggle(s, R.id.menu_audio_recording).isChecked());
        assertTrue(toggle(s, R.id.menu_data_recording).isChecked());
        assertFalse(enabled(s, R.id.btn_apply_data_protection));

        click(toggle(s, R.id.menu_data_recording));
        assertTrue(enabled(s, R.id.btn_apply_data_protection));
        press(s, R.id.btn_apply_data_protection);
        assertTrue(runUntil(() -> text(R.string.save_success).equals(toast()), 5000));
        // Both values are sent, with the audio still at 0.
        assertTrue(camera.requests().contains("set ?dp_audio_rec=0&dp_data_rec=0"));
        assertTrue(camera.requests().contains("cmd ?save_setting_param"));
        assertEquals(0, camera.intValue("dp_data_rec"));
        assertFalse(enabled(s, R.id.btn_apply_data_protection));

        backHome();
        camera.setValue("dp_audio_rec", 1);
        View reopened = openSetting(R.id.btn_data_protection).getView();
        assertTrue(runUntil(() -> toggle(reopened, R.id.menu_audio_recording).isChecked(), 5000));
        // On reopen the screen reads the camera again and shows the audio value set there.
        assertFalse(toggle(reopened, R.id.menu_data_recording).isChecked());
        camera.setValue("dp_data_rec", 1);  // changed on the camera while the app was in the background
        backgroundAndReturn();
        // Returning from the background reads the values again, so the data value changed
        // meanwhile shows.
        assertTrue(runUntil(() -> toggle(reopened, R.id.menu_data_recording).isChecked(), 5000));
        // Apply stays disabled, since the reloaded values match the screen.
        assertFalse(enabled(reopened, R.id.btn_apply_data_protection));
    }

    @Test
    public void factoryReset() {
        // The extra step sets speaker_volume to 5 on the camera, so the reset has a change to
        // undo, as the system screen confirms.
        start(DashcamStandIn.Options.defaults().rebootMillis(2000), camera -> camera.setValue("speaker_volume", 5));
        assertEquals(5, ((SeekBar) openSetting(R.id.btn_system_setting).getView().findViewById(R.id.sb_volume)).getProgress());
        backHome();
        Fragment hub = openSettings();
        assertTrue(hub instanceof SettingFragment);
        View s = hub.getView();
        // The factory default button on the settings hub is enabled.
        assertTrue(enabled(s, R.id.btn_factory_default));
        press(s, R.id.btn_factory_default);
        confirm(text(R.string.factory_default_message));
        assertTrue(runUntil(() -> !AppState.getInstance().isEnabled(), 5000));
        run(500);
        assertTrue(camera.requests().contains("cmd ?factory_setting"));
        java.util.Map<String, Object> values = camera.values();
        values.put("gsensor_evt_count", 0);  // counted from the card, not a setting
        // gsensor_evt_count is set to 0 in the returned map before the comparison; every other
        // value must equal the camera's defaults.
        assertEquals(camera.defaultValues(), values);
        assertEquals(text(R.string.save_success_reboot), toast());
        assertTrue(current() instanceof HomeFragment);
        assertEquals(12000, waitOutRestart());

        s = openSetting(R.id.btn_system_setting).getView();
        // After the restart the system screen shows the default volume 3 again.
        assertEquals(3, ((SeekBar) s.findViewById(R.id.sb_volume)).getProgress());
    }
}
