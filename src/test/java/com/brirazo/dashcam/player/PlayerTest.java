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
}
