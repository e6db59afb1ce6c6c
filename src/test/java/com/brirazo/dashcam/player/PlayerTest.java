/*
 * Plays recordings in PlayerActivityV2 after opening the camera's or the phone's list through the
 * Recordings helpers. It checks the player's info row and controls, and their effects on the
 * camera. play is the single entry: it builds the camera, runs a Step before the app starts,
 * selects all given names but the last on the first page, opens the last one by tap, and waits
 * until it is ready or an error text shows. The fields camera, main, player and gone carry that
 * state into each test's checks. The helpers read views, or reflect into the ExoPlayer for the
 * shown video track group.
 */
package com.brirazo.dashcam.player;

import static com.brirazo.dashcam.AppHarness.*;
import static com.brirazo.dashcam.gallery.Recordings.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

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

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import standin.DashcamStandIn;

/** The video player, opened from the camera's and the phone's recordings, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Names as the list shows them; the camera serves each one as a file with a suffix, D as
     * 20240101_120000_D.MP4, as the GET requests below show. OTHER exists only in the tests that
     * add it in their Step.
     */
    static final String D = "20240101_120000.MP4", E = "20240101_121000.MP4", P = "20240101_130000.MP4", OTHER = "20240101_110000.MP4";
    DashcamStandIn camera;
    MainActivity main;
    PlayerActivityV2 player;
    String gone;  // a file the camera deletes after the list is read

    @After
    public void stop() {
        if (camera != null) camera.stop();
    }

    /** Starts the app, opens the camera's or the phone's list and plays the given files (the last by its arrow). */
    interface Step {
        /**
         * Unlike Runnable, a Step may throw, as Files.readAllBytes does in the phone test.
         */
        void run() throws Exception;
    }

    /**
     * The Step runs after the camera exists and before the app starts, so recordings it adds or
     * files it leaves on the phone are in the first list read. gone is deleted only after the list
     * was opened, so the list still shows it. The selected names are the ones the tests then reach
     * with next and prev.
     */
    void play(DashcamStandIn.Options options, boolean dashcam, Step before, String... shown) throws Exception {
        camera = camera(options);
        before.run();
        main = Recordings.start(camera);
        Recordings.open(main, dashcam);
        if (gone != null) camera.deleteRecording(gone);
        // copyOf drops the last name, which is opened by tap instead; with a single name nothing
        // is selected.
        select(page(main, 0), java.util.Arrays.copyOf(shown, shown.length - 1));
        Recordings.open(page(main, 0), shown[shown.length - 1]);
        player = Recordings.next(main);
        // Ready means the spinner is hidden and the name row shows the file, and a shown tv_info
        // means the file failed; the wait is not asserted, so tests that need readiness check it
        // themselves.
        runUntil(() -> ready(shown[shown.length - 1]) || player.findViewById(R.id.tv_info).isShown(), 10000);
    }

    void play(String... shown) throws Exception {
        // Default options, the camera's list, and no setup step.
        play(DashcamStandIn.Options.defaults(), true, () -> { }, shown);
    }

    boolean ready(String name) {
        return !player.findViewById(R.id.progress_layout).isShown() && text(player, R.id.tv_file_name).equals(name);
    }

    /** File name, date and time, GPS, total time. */
    List<String> info() {
        return asList(text(player, R.id.tv_file_name), text(player, R.id.tv_date_time), text(player, R.id.tv_gps), text(player, R.id.tv_total_time));
    }

    /** A tap on a control of the overlay, which a tap on the picture shows first. */
    void control(int id) {
        // The picture is tapped only while the overlay is hidden, since a tap on it while shown
        // hides it again.
        if (!player.findViewById(R.id.view_video_overlay).isShown()) tap(player, player.findViewById(R.id.view_video_box));
        tap(player, player.findViewById(id));
    }

    boolean showsPause() {
        ImageView button = player.findViewById(R.id.btn_play_pause);
        // True while playing: the button then shows the video_stop_img drawable, read through its
        // resource id.
        return Shadows.shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.video_stop_img;
    }

    long seconds() {
        // Drops the first six characters of the time text, so "00:00:03" gives "03", then 3.
        return Long.parseLong(text(player, R.id.tv_current_duration).substring(6));
    }

    boolean shown(int id) {
        return player.findViewById(id).isShown();
    }

    /** Which of the file's track groups the player shows as video (the first renderer's selection). */
    int videoGroup() throws Exception {
        // Reads the activity's field named player by reflection.
        java.lang.reflect.Field field = PlayerActivityV2.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer exo = (SimpleExoPlayer) field.get(player);
        for (int g = 0; g < exo.getCurrentTrackGroups().length; g++) {
            // Groups are compared by identity with the group behind renderer 0's selection; -1 if
            // none is the same object.
            if (exo.getCurrentTrackGroups().get(g) == exo.getCurrentTrackSelections().get(0).getTrackGroup()) return g;
        }
        return -1;
    }

    @Test
    public void playFromDashcam() throws Exception {
        play(P, D);
        assertEquals(asList(D, "01/01/2024, 12:00 PM", "0.0 0.0", "00:00:04"), info());
        // Played from the camera, D is fetched as the _D file under its /sd path.
        assertTrue(camera.requests().contains("file GET /sd/20240101_120000_D.MP4"));
        assertTrue(runUntil(() -> !camera.isRecording() && camera.count("view_rec_player") > 0, 3000));  // recording paused, kept alive
        context().sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));  // another download ended
        run(300);
        // The other download's end must not stop playback.
        assertTrue(showsPause());
        control(R.id.btn_play_pause);  // pause
        assertFalse(showsPause());
        long paused = seconds();
        run(1500);
        control(R.id.btn_play_pause);  // play on from there
        // After 1500 ms paused, play goes on from at most one second past the paused time.
        assertTrue(showsPause() && seconds() <= paused + 1);
        tap(player, player.findViewById(R.id.view_video_box));  // the overlay goes: the thin seek bar
        // A tap at 80 % across the thin bar seeks on this 4-second file: 0.8 × 4 = 3.2 s, shown as
        // 00:00:03.
        tap(player, player.findViewById(R.id.main_duration), 0.8f, 0.5f);
        assertEquals("00:00:03", text(player, R.id.tv_current_duration));
        control(R.id.btn_next);
        // Next goes from D to P, the other selected file, and fetches P's _P file.
        assertTrue(runUntil(() -> ready(P), 5000));
        assertEquals(asList(P, "01/01/2024, 1:00 PM", "0.0 0.0", "00:00:02"), info());
        assertTrue(camera.requests().contains("file GET /sd/20240101_130000_P.MP4"));
        control(R.id.btn_prev);
        assertTrue(runUntil(() -> ready(D), 5000));
        back(player, main);
        assertTrue(runUntil(camera::isRecording, 3000));  // recording again
    }

    @Test
    public void playAndDeleteOnPhone() throws Exception {
        play(DashcamStandIn.Options.defaults(), false, () -> {
            // The Step copies the camera's E and D files to the phone before the app starts, so
            // the phone list holds these two.
            for (String name : new String[] {"20240101_121000_E.MP4", "20240101_120000_D.MP4"}) leftOnPhone(name, Files.readAllBytes(camera.recording(name).file));
        }, E, D);
        assertEquals(asList(D, "01/01/2024, 12:00 PM", "0.0 0.0", "00:00:04"), info());
        assertFalse(camera.requests().toString().contains("file GET"));  // played from the phone
        // For a phone file the bottom button offers delete, where camera files offer download.
        assertEquals(context().getString(R.string.recording_delete), text(player, R.id.btn_text));
        clickButton(player.getWindow().getDecorView(), R.id.btn_bottom);
        assertEquals(context().getString(R.string.dialog_delete_video), dialogText());
        confirmDialog();
        // After deleting D the player moves on to E, and only E's file is left on the phone.
        assertTrue(runUntil(() -> ready(E), 5000));  // the next one plays
        assertEquals(asList("20240101_121000_E.MP4"), phoneNames());
        back(player, main);
        assertEquals(asList(E), names(page(main, 0)));
    }

    @Test
    public void switchFrontRear() throws Exception {
        play(D);
        // Group 0 is the front picture and group 1 the rear, as the channel label shows.
        assertEquals(0, videoGroup());
        assertEquals(context().getString(R.string.txt_front_camera), text(player, R.id.text_channel_mid));
        run(2000);
        tap(player, player.findViewById(R.id.text_channel_end));  // the rear camera, from the start
        assertTrue(runUntil(() -> ready(D), 5000));
        assertEquals(1, videoGroup());
        assertEquals(context().getString(R.string.txt_rear_camera), text(player, R.id.text_channel_mid));
        // The test switches to the rear two seconds in, and the rear starts over: under two
        // seconds.
        assertTrue(seconds() < 2);
        tap(player, player.findViewById(R.id.text_channel_start));  // the front again
        assertTrue(runUntil(() -> ready(D), 5000));
        assertEquals(0, videoGroup());
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        play(D);
        control(R.id.btn_full_screen);
        assertFalse(shown(R.id.toolbar) || shown(R.id.btn_bottom));
        // Full screen hides the toolbar and bottom button and lets the sensor turn the screen;
        // Back below restores portrait without finishing.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());
        assertEquals(D, text(player, R.id.tv_full_file_name));
        tap(player, player.findViewById(R.id.btn_channel_toggle));  // the rear camera, in full screen
        assertTrue(runUntil(() -> ready(D), 5000));
        // The channel toggle in full screen selects the rear group, 1.
        assertEquals(1, videoGroup());
        player.onBackPressed();  // Back leaves full screen only
        assertFalse(player.isFinishing());
        assertTrue(shown(R.id.toolbar) && shown(R.id.btn_bottom));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void downloadCurrentVideo() throws Exception {
        // fileBytesPerSecond(30000) slows the transfer so that a progress of 1 % to 99 %, as the
        // pattern below allows, can be seen.
        play(DashcamStandIn.Options.defaults().fileBytesPerSecond(30000), true, () -> { }, D);
        camera.clearRequests();
        clickButton(player.getWindow().getDecorView(), R.id.btn_bottom);
        assertTrue(runUntil(() -> text(player, R.id.tv_update_progress_info).matches("[1-9][0-9]?%"), 5000));
        // While the download runs, the camera's Wi-Fi timeout is held; it is released once the
        // download layout goes.
        assertTrue(shown(R.id.layout_download) && camera.isWifiTimeoutHeld());
        assertTrue(runUntil(() -> !shown(R.id.layout_download) && !camera.isWifiTimeoutHeld(), 10000));
        byte[] saved = Files.readAllBytes(new java.io.File(context().getFilesDir(), "Camera/20240101_120000_D.MP4").toPath());
        assertArrayEquals(Files.readAllBytes(camera.recording("20240101_120000_D.MP4").file), saved);
        // With the view_rec_player requests filtered out, exactly hold, GET and resume remain, in
        // that order.
        assertEquals(asList("cmd ?hold_wifi_timeout", "file GET /sd/20240101_120000_D.MP4", "cmd ?resume_wifi_timeout"),
                camera.requests().stream().filter(r -> !r.endsWith("view_rec_player")).collect(java.util.stream.Collectors.toList()));
        assertFalse(shown(R.id.btn_bottom));  // not twice
        back(player, main);
        assertEquals(asList(P, E), names(page(main, 0)));  // the list drops it
    }

    /**
     * Builds an MP4 box: a 4-byte big-endian size counting the 8 header bytes plus the parts, then
     * the 4-letter type, then the parts; an empty type only joins the parts. box("ftyp", "isom")
     * is 12 bytes: size 12, "ftyp", "isom".
     */
    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return type.isEmpty() ? out.toByteArray() : ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).put(type.getBytes()).put(out.toByteArray()).array();
    }

    static byte[] trak(String handler) {
        // The hdlr box has 8 zero bytes for its version, flags and pre-defined fields, then the
        // 4-letter handler type such as vide or soun.
        return box("trak", box("mdia", box("hdlr", new byte[8], handler.getBytes())));
    }

    @Test
    public void channelControlsForOneAndTwoCameras() throws Exception {
        // an MP4 of one video and one audio track, two track groups: a camera recording one channel
        byte[] oneCamera = box("", box("ftyp", "isom".getBytes()),
                box("moov", box("mvhd", new byte[12], ByteBuffer.allocate(8).putInt(1000).putInt(2000).array()), trak("vide"), trak("soun")));
        // mvhd's 12 zero bytes are followed by timescale 1000 and duration 2000, so the one-camera
        // file lasts 2000 / 1000 = 2 s; it is opened as OTHER, with D selected for next.
        play(DashcamStandIn.Options.defaults(), true, () -> camera.addRecording("20240101_110000_D.MP4", oneCamera), D, OTHER);
        assertEquals("00:00:02", text(player, R.id.tv_total_time));
        // Two track groups give one indicator dot and no rear choice.
        assertEquals(1, ((ViewGroup) player.findViewById(R.id.indicator)).getChildCount());
        assertFalse(shown(R.id.view_pager_empty) || shown(R.id.text_channel_end));
        control(R.id.btn_next);  // three track groups
        assertTrue(runUntil(() -> ready(D), 5000));
        // D's three track groups give two dots and the rear choice.
        assertEquals(2, ((ViewGroup) player.findViewById(R.id.indicator)).getChildCount());
        assertTrue(shown(R.id.view_pager_empty) && shown(R.id.text_channel_end));
    }

    @Test
    public void autoAdvanceStopsAtLastItem() throws Exception {
        play(P, E);
        // E plays to its end, then P follows.
        assertTrue(runUntil(() -> ready(P), 8000));  // the next one after the end
        assertTrue(runUntil(() -> !showsPause(), 5000));  // the last one ends
        run(1500);
        // After P ends the player stays on it at its 00:00:02 end, without finishing.
        assertEquals(asList(P, "00:00:02"), asList(text(player, R.id.tv_file_name), text(player, R.id.tv_current_duration)));
        assertFalse(player.isFinishing());
        control(R.id.btn_play_pause);  // play: from the start
        // Play after the end starts over from zero.
        assertTrue(showsPause() && seconds() < 2);
    }

    @Test
    public void deletedFileReportedUnlikeOtherErrors() throws Exception {
        gone = "20240101_120000_D.MP4";
        // OTHER holds bytes that are not a video and is opened first; D is deleted on the camera
        // after the list read; P comes after D is dropped.
        play(DashcamStandIn.Options.defaults(), true, () -> camera.addRecording("20240101_110000_D.MP4", "not a video".getBytes()), P, D, OTHER);
        assertTrue(runUntil(() -> shown(R.id.tv_info), 5000));  // an unreadable file: no dialog
        assertEquals(context().getString(R.string.corrupted_file), text(player, R.id.tv_info));
        assertNull(dialogText());
        control(R.id.btn_next);  // a deleted one: the dialog, then it is dropped
        assertTrue(runUntil(() -> dialogText() != null, 5000));
        assertEquals(context().getString(R.string.dialog_file_has_been_deleted), dialogText());
        confirmDialog();
        assertTrue(runUntil(() -> ready(P), 5000));
        assertFalse(shown(R.id.tv_info));
        control(R.id.btn_play_pause);  // the next one pauses as any other
        assertFalse(showsPause());
        back(player, main);
        // After Back the list has dropped the deleted D, while the unreadable OTHER stays.
        assertEquals(asList(P, E, OTHER), names(page(main, 0)));
    }
}
