package com.brirazo.dashcam.player;

import static com.brirazo.dashcam.AppHarness.clickButton;
import static com.brirazo.dashcam.AppHarness.context;
import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static com.brirazo.dashcam.gallery.Recordings.names;
import static com.brirazo.dashcam.gallery.Recordings.page;
import static com.brirazo.dashcam.gallery.Recordings.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.PlayerActivityV2;
import com.brirazo.dashcam.gallery.Recordings;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.DashcamStandIn;

/** The video player, opened from the camera's and the phone's recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static final String D = "20240101_120000.MP4", E = "20240101_121000.MP4", P = "20240101_130000.MP4";
    DashcamStandIn camera;
    MainActivity main;

    @After
    public void stop() {
        if (camera != null) camera.stop();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the list, checks the given rows and plays them (the last by its arrow); waits for the first frame. */
    PlayerActivityV2 play(boolean dashcam, String... shown) {
        Recordings.open(main, dashcam);
        View all = page(main, 0);
        for (int i = 0; i < shown.length - 1; i++) Recordings.select(all, shown[i]);
        Recordings.open(all, shown[shown.length - 1]);
        PlayerActivityV2 player = Recordings.next(main);
        runUntil(() -> ready(player), 10000);
        return player;
    }

    static boolean ready(PlayerActivityV2 player) {
        return player.findViewById(R.id.progress_layout).getVisibility() == View.GONE && text(player, R.id.tv_total_time).length() > 0;
    }

    /** File name, date and time, GPS, total time. */
    static List<String> info(Activity player) {
        return asList(text(player, R.id.tv_file_name), text(player, R.id.tv_date_time), text(player, R.id.tv_gps), text(player, R.id.tv_total_time));
    }

    /** A tap on the overlay's control; a tap on the picture shows the overlay first. */
    static void control(Activity player, int id) {
        if (!player.findViewById(R.id.view_video_overlay).isShown()) tap(player, player.findViewById(R.id.view_video_box));
        tap(player, player.findViewById(id));
    }

    /** The play/pause button shows the pause picture while playing. */
    static boolean showsPause(Activity player) {
        return Shadows.shadowOf(((ImageView) player.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId() == R.drawable.video_stop_img;
    }

    static long seconds(Activity player) {
        String[] t = text(player, R.id.tv_current_duration).split(":");
        return Long.parseLong(t[1]) * 60 + Long.parseLong(t[2]);
    }

    /** The index of the file's video track group that the player shows. */
    static int shownGroup(PlayerActivityV2 player) throws Exception {
        java.lang.reflect.Field f = PlayerActivityV2.class.getDeclaredField("player");
        f.setAccessible(true);
        SimpleExoPlayer exo = (SimpleExoPlayer) f.get(player);
        for (int i = 0; i < exo.getCurrentTrackSelections().length; i++) {
            if (exo.getCurrentTrackSelections().get(i) == null) continue;
            Object group = exo.getCurrentTrackSelections().get(i).getTrackGroup();
            for (int g = 0; g < exo.getCurrentTrackGroups().length; g++) {
                if (exo.getCurrentTrackGroups().get(g) == group && exo.getCurrentTrackGroups().get(g).trackType == 2) return g;
            }
        }
        return -1;
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString() : null;
    }

    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        run(300);
    }

    void start() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        main = Recordings.start(camera);
    }

    @Test
    public void playFromDashcam() throws Exception {
        start();
        camera.clearRequests();
        PlayerActivityV2 player = play(true, P, D);
        assertEquals(asList(D, "01/01/2024, 12:00 PM", "0.0 0.0", "00:00:04"), info(player));
        assertTrue(camera.requests().contains("file GET /sd/20240101_120000_D.MP4"));
        assertFalse(camera.isRecording());                                   // paused while the player shows
        assertTrue(runUntil(() -> camera.count("view_rec_player") > 0, 3000));
        assertTrue(showsPause(player));

        control(player, R.id.btn_play_pause);                                 // pause
        assertFalse(showsPause(player));
        long paused = seconds(player);
        run(1500);
        control(player, R.id.btn_play_pause);                                 // play on from there
        assertTrue(showsPause(player));
        assertTrue(seconds(player) <= paused + 1);

        tap(player, player.findViewById(R.id.view_video_box));               // overlay away: the thin seek bar
        View bar = player.findViewById(R.id.main_duration);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        Recordings.touch(player, at[0] + bar.getWidth() * 0.8f, at[1] + bar.getHeight() / 2f, at[0] + bar.getWidth() * 0.8f, at[1] + bar.getHeight() / 2f);
        run(300);
        assertEquals("00:00:03", text(player, R.id.tv_current_duration));

        control(player, R.id.btn_next);
        runUntil(() -> ready(player) && text(player, R.id.tv_file_name).equals(P), 5000);
        assertEquals(asList(P, "01/01/2024, 1:00 PM", "0.0 0.0", "00:00:02"), info(player));
        assertTrue(camera.requests().contains("file GET /sd/20240101_130000_P.MP4"));
        control(player, R.id.btn_prev);
        runUntil(() -> ready(player) && text(player, R.id.tv_file_name).equals(D), 5000);
        assertEquals(D, text(player, R.id.tv_file_name));

        Recordings.back(player, main);
        assertTrue(runUntil(camera::isRecording, 3000));                      // recording again
    }

    @Test
    public void playAndDeleteOnPhone() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        byte[] clip = Files.readAllBytes(camera.recording("20240101_121000_E.MP4").file);
        Recordings.leftOnPhone("20240101_121000_E.MP4", clip);
        Recordings.leftOnPhone("20240101_120000_D.MP4", clip);
        main = Recordings.start(camera);
        camera.clearRequests();
        PlayerActivityV2 player = play(false, E, D);
        assertEquals(asList(D, "01/01/2024, 12:00 PM", "0.0 0.0", "00:00:03"), info(player));
        assertEquals(0, camera.requests().size());                            // played from the phone
        assertEquals(context().getString(R.string.recording_delete), text(player, R.id.btn_text));
        clickButton(player.getWindow().getDecorView(), R.id.btn_bottom);
        assertEquals(context().getString(R.string.dialog_delete_video), dialogText());
        confirmDialog();
        assertTrue(runUntil(() -> ready(player) && text(player, R.id.tv_file_name).equals(E), 5000));   // the next one plays
        assertEquals(asList("20240101_121000_E.MP4"), Recordings.phoneNames());
        Recordings.back(player, main);
        assertEquals(asList(E), names(page(main, 0)));
    }

    @Test
    public void switchFrontRear() throws Exception {
        start();
        PlayerActivityV2 player = play(true, D);
        assertEquals(0, shownGroup(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.view_pager_empty).getVisibility());
        run(2000);
        tap(player, player.findViewById(R.id.text_channel_end));             // the rear camera
        runUntil(() -> ready(player), 5000);
        assertEquals(1, shownGroup(player));
        assertEquals(context().getString(R.string.txt_rear_camera), text(player, R.id.text_channel_mid));
        assertTrue(seconds(player) < 2);                                      // from the start again
        tap(player, player.findViewById(R.id.text_channel_start));           // and the front again
        runUntil(() -> ready(player), 5000);
        assertEquals(0, shownGroup(player));
        assertEquals(context().getString(R.string.txt_front_camera), text(player, R.id.text_channel_mid));
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        start();
        PlayerActivityV2 player = play(true, D);
        control(player, R.id.btn_full_screen);
        assertFalse(player.findViewById(R.id.toolbar).isShown());
        assertFalse(player.findViewById(R.id.btn_bottom).isShown());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());
        assertEquals(D, text(player, R.id.tv_full_file_name));
        tap(player, player.findViewById(R.id.btn_channel_toggle));          // the rear camera, in full screen
        runUntil(() -> ready(player), 5000);
        assertEquals(1, shownGroup(player));
        player.onBackPressed();                                               // Back leaves full screen only
        run(300);
        assertFalse(player.isFinishing());
        assertTrue(player.findViewById(R.id.toolbar).isShown());
        assertTrue(player.findViewById(R.id.btn_bottom).isShown());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void downloadCurrentVideo() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().fileBytesPerSecond(30000));
        main = Recordings.start(camera);
        PlayerActivityV2 player = play(true, D);
        camera.clearRequests();
        clickButton(player.getWindow().getDecorView(), R.id.btn_bottom);
        assertTrue(runUntil(() -> text(player, R.id.tv_update_progress_info).matches("[1-9][0-9]?%"), 5000));
        assertTrue(player.findViewById(R.id.layout_download).isShown());
        assertTrue(camera.isWifiTimeoutHeld());
        assertTrue(runUntil(() -> !player.findViewById(R.id.layout_download).isShown(), 10000));
        File saved = new File(context().getFilesDir(), "Camera/20240101_120000_D.MP4");
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(camera.recording("20240101_120000_D.MP4").file), Files.readAllBytes(saved.toPath())));
        assertTrue(runUntil(() -> !camera.isWifiTimeoutHeld(), 5000));
        assertEquals(asList("cmd ?hold_wifi_timeout", "file GET /sd/20240101_120000_D.MP4", "cmd ?resume_wifi_timeout"),
                camera.requests().stream().filter(r -> !r.endsWith("view_rec_player")).collect(java.util.stream.Collectors.toList()));
        assertFalse(player.findViewById(R.id.btn_bottom).isShown());          // not twice
        Recordings.back(player, main);
        assertEquals(asList(P, E), names(page(main, 0)));                     // the list drops it
    }

    @Test
    public void deletedFileReported() throws Exception {
        start();
        Recordings.open(main, true);
        camera.deleteRecording("20240101_120000_D.MP4");                      // gone after the list was read
        PlayerActivityV2 player = play(true, P, D);
        assertTrue(runUntil(() -> dialogText() != null, 5000));
        assertEquals(context().getString(R.string.dialog_file_has_been_deleted), dialogText());
        assertEquals(context().getString(R.string.corrupted_file), text(player, R.id.tv_info));
        confirmDialog();
        assertTrue(runUntil(() -> ready(player), 5000));                      // the next one plays
        assertEquals(P, text(player, R.id.tv_file_name));
        assertFalse(player.findViewById(R.id.tv_info).isShown());
        Recordings.back(player, main);
        assertEquals(asList(P, E), names(page(main, 0)));
    }
}
