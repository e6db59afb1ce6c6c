/*
 * Drives the app under Robolectric from SplashActivity to MainActivity against a DashcamStandIn
 * camera, opens the software screen by tapping Home's version five times, and checks its version
 * rows and update button. The upload tests press update, confirm the warning, then read the
 * requests the camera logged (FTP DELE, STOR and SIZE, Wi-Fi band settings, recording commands) to
 * check their order and the outcome on both sides. The fields camera, main and screen are shared:
 * start sets the first two and openSoftware sets screen, so each test calls start, then
 * openSoftware, before reading rows or the button, and stopCamera ends the camera after every
 * test.
 */
package com.brirazo.dashcam.firmware;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.LoadingActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.fragment.firmware.SoftwareFragment;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.state.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import standin.DashcamStandIn;

/** The software screen (five taps on Home's version) and the firmware upload over FTP, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoftwareScreenTest {

    /**
     * Name of the firmware asset; asset() reads the expected bytes under it, and the STOR and SIZE
     * requests are matched against it.
     */
    private static final String FIRMWARE = "JLR_DashCam.muf";

    /**
     * Stays null when start gets null options, so stopCamera checks it before stopping.
     */
    private DashcamStandIn camera;
    /**
     * Kept as a controller, not an activity, so the upload test can pause, stop, restart and
     * resume the main screen in Android's order.
     */
    private ActivityController<MainActivity> main;
    /**
     * Root view of the SoftwareFragment, set by openSoftware; text() and updateButton() search
     * only under it.
     */
    private View screen;

    /**
     * Runs after a failed test too, so the camera from one test never keeps answering in the next.
     */
    @After
    public void stopCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    @Test
    public void connectedScreenShowsTheCameraVersions() {
        // Default options report firmware 1.10, which the update button treats as current.
        start(DashcamStandIn.Options.defaults(), true);
        openSoftware();
        assertEquals("Software", ((TextView) main.get().findViewById(R.id.title)).getText().toString());
        assertEquals("App version: 1.0", text(R.id.tv_app_ver));
        assertEquals("Hardware version: 1.0", text(R.id.tv_hw_ver));
        assertEquals("Firmware version: 1.10", text(R.id.tv_fw_ver));
        // Only the value after the label is checked for these rows; their label text is left out
        // of the assertion.
        assertTrue(text(R.id.tv_micom_ver).endsWith(" 1.01"));
        assertTrue(text(R.id.tv_front_radar_ver).endsWith(" 4.b4"));
        assertTrue(text(R.id.tv_rear_radar_ver).endsWith(" 4.b4"));
        assertTrue(text(R.id.tv_bootloader_ver).endsWith(" 1.0"));
        assertFalse(updateButton().isEnabled());                        // 1.10 is current
    }

    @Test
    public void notConnectedScreenShowsOnlyTheAppVersion() {
        // Null options start no camera, yet start still saves HOST as the camera address, so the
        // app tries an address where nothing answers and start expects AppState to stay disabled.
        start(null, false);
        openSoftware();
        assertEquals("App version: 1.0", text(R.id.tv_app_ver));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_app_ver).getVisibility());
        // Every row whose value comes from the camera must be hidden; only the app's own version
        // stays visible.
        for (int id : new int[] {R.id.tv_hw_ver, R.id.tv_fw_ver, R.id.tv_micom_ver, R.id.tv_front_radar_ver,
                R.id.tv_rear_radar_ver, R.id.tv_bootloader_ver}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        assertFalse(updateButton().isEnabled());
    }

    @Test
    public void uploadFirmwareThenRestartTheCamera() throws Exception {
        // Reporting firmware 1.00 makes the update button enabled.
        start(DashcamStandIn.Options.defaults().set("fw_version", "1.00").rebootMillis(2000), true);
        // OLD.MUF should be deleted before the upload while notes.muf is kept, which the DELE
        // checks below confirm.
        Files.write(camera.ftpDir().resolve("OLD.MUF"), new byte[] {1, 2, 3});
        Files.write(camera.ftpDir().resolve("notes.muf"), new byte[] {4});
        // The firmware notification is posted first so that, after the upload, the test can check
        // the app removed it.
        main.get().showFirmwareNotification(main.get(), new Intent(main.get(), MainActivity.class));
        assertEquals(1, notifications().getActiveNotifications().length);
        openSoftware();
        assertTrue(updateButton().isEnabled());                         // 1.00 is older than 1.03

        startUpload();
        // While uploading, the camera must stop recording and the app must keep sending
        // view_rec_player; two such requests show the repeats have begun.
        assertTrue(runUntil(() -> !camera.isRecording() && camera.count("view_rec_player") >= 2, 10000));
        assertEquals(main.get().getString(R.string.txt_fw_info), message(ShadowDialog.getLatestDialog()));
        // apply_wifi_param is the last request in the order checked below, so once it is logged
        // the whole sequence is there to inspect.
        assertTrue(runUntil(() -> camera.requests().contains("cmd ?apply_wifi_param"), 20000));
        List<String> wire = camera.requests();
        assertTrue(wire.contains("ftp DELE OLD.MUF"));
        assertFalse(wire.contains("ftp DELE notes.muf"));
        // The chain STOR, SIZE, wifi_ap_band=1, wifi_ap_band=0, apply_wifi_param must appear in
        // that order, each compared by the index of its first occurrence.
        assertTrue(wire.indexOf("ftp STOR " + FIRMWARE) < wire.indexOf("ftp SIZE " + FIRMWARE));
        assertTrue(wire.indexOf("ftp SIZE " + FIRMWARE) < wire.indexOf("set ?wifi_ap_band=1"));
        assertTrue(wire.indexOf("set ?wifi_ap_band=1") < wire.indexOf("set ?wifi_ap_band=0"));
        assertTrue(wire.indexOf("set ?wifi_ap_band=0") < wire.indexOf("cmd ?apply_wifi_param"));
        // The bytes the camera stored must equal the asset exactly, and the band must end at 0
        // after one reboot.
        assertArrayEquals(asset(), camera.firmwareBytes());
        assertEquals(0, camera.intValue("wifi_ap_band"));
        assertEquals(1, camera.rebootCount());

        // Half a second later the app has cleared the notification, saved try_fw_update, dropped
        // the connection and started LoadingActivity for 12000 ms.
        run(500);
        assertEquals(0, notifications().getActiveNotifications().length);
        assertTrue(new SettingPreferences(AppHarness.context()).getBoolean("try_fw_update", false));
        assertFalse(AppState.getInstance().isEnabled());
        // Counted now so the end of the test can show no keep-alive restarts after reconnecting.
        int keepAlives = camera.count("view_rec_player");
        Intent loading = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(12000, loading.getIntExtra("time", 0));
        assertTrue(main.get().getFragmentStack().getCurrentFragment() instanceof HomeFragment);

        // the phone shows the loading screen while the camera restarts, then comes back to the main screen
        main.pause().stop();
        // LoadingActivity finishes from its own postDelayed of the time extra; each runUntil step
        // advances the looper clock 50 ms, so 12000 ms takes 240 steps of the 400 that 20000 ms
        // allows.
        Activity wait = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        assertTrue(runUntil(wait::isFinishing, 20000));
        // Resuming MainActivity is what reconnects, so AppState must become enabled again within
        // 15 s.
        main.restart().resume();
        assertTrue(runUntil(() -> AppState.getInstance().isEnabled(), 15000));
        assertEquals(keepAlives, camera.count("view_rec_player"));
    }

    @Test
    public void refusedUploadShowsTheFailureAndResumesRecording() {
        // refuseStores(true) makes the camera refuse the STOR, so the failure path runs after the
        // upload has been attempted.
        start(DashcamStandIn.Options.defaults().set("fw_version", "1.00").refuseStores(true), true);
        openSoftware();
        startUpload();
        failed();
        assertTrue(camera.requests().contains("ftp STOR " + FIRMWARE));
        // Null means the camera kept no firmware file from the refused store.
        assertTrue(camera.firmwareBytes() == null);
    }

    /** Success needs the camera's SIZE reply to equal the firmware's size: a stored file of another size is a failure. */
    @Test
    public void uploadFailsWhenTheCameraReportsAnotherSize() throws Exception {
        start(DashcamStandIn.Options.defaults().set("fw_version", "1.00"), true);
        openSoftware();
        startUpload();
        // A non-null firmwareFile means the STOR has created the file on the camera's side, so the
        // append below lands on the uploaded file.
        assertTrue(runUntil(() -> camera.firmwareFile() != null, 15000));
        Files.write(camera.firmwareFile(), new byte[] {0}, StandardOpenOption.APPEND);   // before the app's SIZE, 3 s later
        failed();
        assertTrue(camera.requests().contains("ftp SIZE " + FIRMWARE));
    }

    /** Leaving the screen while the upload runs cancels it: the failure is reported once, and the camera records again. */
    @Test
    public void uploadCancelledWhenTheScreenPauses() throws Exception {
        start(DashcamStandIn.Options.defaults().set("fw_version", "1.00"), true);
        // Six hundred MUF files give the app a long run of DELE requests before the STOR.
        for (int i = 0; i < 600; i++) {
            Files.write(camera.ftpDir().resolve("OLD" + i + ".MUF"), new byte[] {1});  // removed one by one before the upload
        }
        openSoftware();
        AppHarness.clickButton(screen, R.id.btn_firmware_update);
        // Continue is clicked directly, without startUpload's checks and its 200 ms run, so the
        // pause can follow the first DELE.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertTrue(camera.waitForRequest("ftp DELE", 10000));
        main.pause();
        // The STOR still arrives after the pause, and the 4 s run gives the cancellation time to
        // reach the camera.
        assertTrue(camera.waitForRequest("ftp STOR " + FIRMWARE, 20000));
        run(4000);
        // Exactly one ready_stop_fw_update shows that the failure was handled once, not once per
        // cancelled step.
        assertEquals(1, camera.count("ready_stop_fw_update"));
        assertTrue(camera.isRecording());
        main.resume();
    }

    // ------------------------------------------------------------------ helpers

    /** From the app's start to the main screen, with the camera stand-in (connected) or with nothing answering. */
    private void start(DashcamStandIn.Options options, boolean connected) {
        // With options, AppHarness.camera resets the process state and starts the camera; without,
        // the reset and the address setting are done here, with no camera listening.
        if (options != null) {
            camera = AppHarness.camera(options);
        } else {
            AppHarness.newProcess();
            new SettingPreferences(AppHarness.context()).saveValue("camera_address", AppHarness.HOST);
        }
        AppHarness.wifiOn();
        // Passing true marks the start-up screens accepted and the camera connected before, so
        // Splash's next started activity is MainActivity.
        AppHarness.acceptedBefore(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives SplashActivity 1.5 s of looper time to start its next screen before its intent is
        // read.
        run(1500);
        // The intent Splash started builds MainActivity, so MainActivity receives the same extras
        // Android would deliver.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        if (connected) {
            // Only the connected case waits for the connection; both cases then run one more
            // second and check that AppState matches the expectation.
            assertTrue(runUntil(() -> AppState.getInstance().isEnabled(), 15000));
        }
        run(1000);
        assertEquals(connected, AppState.getInstance().isEnabled());
    }

    /** Five taps on the version on Home. */
    private void openSoftware() {
        // HomeFragment's tap count and last tap time are static and reset by
        // AppHarness.newProcess, so each test's five taps start from zero.
        for (int i = 0; i < 5; i++) {
            main.get().findViewById(R.id.ic_home_version_info).performClick();
        }
        run(300);
        // The cast fails if the five taps did not put SoftwareFragment on top of the fragment
        // stack.
        SoftwareFragment software = (SoftwareFragment) main.get().getFragmentStack().getCurrentFragment();
        screen = software.getView();
    }

    /** The update button, the warning, Continue. */
    private void startUpload() {
        // The update control is a ButtonItem row, so clickButton presses its inner btn_common.
        AppHarness.clickButton(screen, R.id.btn_firmware_update);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.get().getString(R.string.txt_fw_warning), message(warning));
        TextView proceed = warning.findViewById(R.id.btn_left);
        assertEquals(main.get().getString(R.string.txt_continue), proceed.getText().toString());
        proceed.performClick();
        run(200);
    }

    /** The failure dialog shows, the camera records again, no Wi-Fi change follows; confirming re-enables the button. */
    private void failed() {
        // Waits up to 20 s for the latest dialog to be showing with the txt_fw_faild message.
        assertTrue(runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && main.get().getString(R.string.txt_fw_faild).equals(message(d));
        }, 20000));
        assertTrue(runUntil(camera::isRecording, 5000));
        // On failure the camera must get its recording commands and ready_stop_fw_update, and must
        // get neither apply_wifi_param nor any request naming wifi_ap_band.
        assertTrue(camera.requests().contains("cmd ?stop_recording=0"));
        assertTrue(camera.requests().contains("cmd ?start_recording"));
        assertTrue(camera.requests().contains("cmd ?ready_stop_fw_update"));
        assertFalse(camera.requests().contains("cmd ?apply_wifi_param"));
        assertFalse(camera.requests().toString().contains("wifi_ap_band"));
        // Counted before confirming, then compared after 2.5 s, so any view_rec_player sent after
        // the failure would change the count.
        int keepAlives = camera.count("view_rec_player");
        Dialog fail = ShadowDialog.getLatestDialog();
        fail.findViewById(R.id.btn_left).performClick();
        run(2500);
        assertFalse(fail.isShowing());
        assertEquals(keepAlives, camera.count("view_rec_player"));       // the keep-alive ended with the upload
        // Confirming the failure leaves the button enabled for another try and the app still
        // connected.
        assertTrue(updateButton().isEnabled());
        assertTrue(AppState.getInstance().isEnabled());
    }

    private View updateButton() {
        // The enabled state lives on the ButtonItem's inner btn_common, not on the row itself.
        return screen.findViewById(R.id.btn_firmware_update).findViewById(R.id.btn_common);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHarness.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static byte[] asset() throws Exception {
        try (InputStream in = AppHarness.context().getAssets().open(FIRMWARE)) {
            return in.readAllBytes();
        }
    }
}
