package com.brirazo.dashcam.gallery;

import static com.brirazo.dashcam.AppHarness.clickButton;
import static com.brirazo.dashcam.AppHarness.context;
import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static com.brirazo.dashcam.gallery.Recordings.names;
import static com.brirazo.dashcam.gallery.Recordings.page;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.state.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import standin.DashcamStandIn;

/** The recordings jobs, from the app's start against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private static final String D = "20240101_120000.MP4", E = "20240101_121000.MP4", P = "20240101_130000.MP4";
    private DashcamStandIn camera;
    private MainActivity main;

    private void start(DashcamStandIn.Options options) throws Exception {
        camera = AppHarness.camera(options);
        main = Recordings.start(camera);
    }

    @After
    public void stop() {
        if (camera != null) camera.stop();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private List<String> listRequests() {
        List<String> got = new java.util.ArrayList<>();
        for (String r : camera.requests()) if (r.contains("filelist")) got.add(r);
        return got;
    }

    @Test
    public void chooseDashcamOrPhone() throws Exception {
        start(DashcamStandIn.Options.defaults());
        AppHarness.wifiBroadcast(false);          // the link drops: the app is back on Home, not connected
        run(300);
        assertFalse(AppState.getInstance().isEnabled());
        camera.clearRequests();
        Recordings.open(main, true);              // the dashcam tab reconnects first
        assertTrue(AppState.getInstance().isEnabled());
        assertEquals("get ?settings", camera.requests().get(0));
        assertEquals(asList("get ?filelist=ListAll", "get ?filelist=Driving", "get ?filelist=Parking", "get ?filelist=Image"), listRequests());
        assertEquals(context().getString(R.string.title_video_dashcam), text(R.id.title));
        assertEquals(asList(P, E, D), names(page(main, 0)));
        assertEquals(context().getString(R.string.recording_download), text(R.id.btn_text));

        main.onBackPressed();
        run(300);
        camera.clearRequests();
        Recordings.open(main, false);
        assertEquals(context().getString(R.string.title_video_device), text(R.id.title));
        assertEquals(context().getString(R.string.empty_list), Recordings.message(page(main, 0)));
        assertEquals(context().getString(R.string.recording_delete), text(R.id.btn_text));
        assertEquals(0, listRequests().size());
    }

    @Test
    public void browseByCategoryAndChannel() throws Exception {
        start(DashcamStandIn.Options.defaults());
        Recordings.open(main, true);
        View pager = main.findViewById(R.id.view_pager_custom);
        assertEquals(asList("", "All", "Driving"), asList(text(R.id.text_channel_start), text(R.id.text_channel_mid), text(R.id.text_channel_end)));
        assertEquals(asList("01/01/2024"), Recordings.groups(page(main, 0)));

        Recordings.tap(main, main.findViewById(R.id.text_channel_end));          // the label on the right
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) pager).getCurrentItem());
        assertEquals(asList("All", "Driving", "Parking"), asList(text(R.id.text_channel_start), text(R.id.text_channel_mid), text(R.id.text_channel_end)));
        assertEquals(asList(E, D), names(page(main, 1)));

        Recordings.swipe(main, main.findViewById(R.id.view_pager_empty), false);  // a swipe to the next channel
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) pager).getCurrentItem());
        assertEquals("Parking", text(R.id.text_channel_mid));
        assertEquals(asList(P), names(page(main, 2)));

        Recordings.tap(main, ((android.view.ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3));  // the last dot
        assertEquals(3, ((androidx.viewpager.widget.ViewPager) pager).getCurrentItem());
        assertEquals(asList("Parking", "Photos", ""), asList(text(R.id.text_channel_start), text(R.id.text_channel_mid), text(R.id.text_channel_end)));
        assertEquals(asList("20240101_120500_.JPG"), names(page(main, 3)));   // the photo names drop their F

        Recordings.tap(main, main.findViewById(R.id.text_channel_start));
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) pager).getCurrentItem());
    }

    @Test
    public void pullToRefresh() throws Exception {
        start(DashcamStandIn.Options.defaults());
        Recordings.open(main, true);
        View all = page(main, 0);
        Recordings.select(all, E);
        camera.addVideo("20240102_080000_D.MP4");
        camera.clearRequests();
        Recordings.swipe(main, all.findViewById(R.id.exp_list_view_items), true);   // pull the list down
        runUntil(() -> names(all).size() == 4, 10000);
        assertEquals(asList("get ?filelist=ListAll"), listRequests());
        assertEquals(asList("01/02/2024", "01/01/2024"), Recordings.groups(all));
        assertEquals(asList("20240102_080000.MP4", P, E, D), names(all));
        assertTrue(((CheckBox) Recordings.row(all, E).findViewById(R.id.chk_media)).isChecked());   // still selected
        assertFalse(((CheckBox) Recordings.row(all, D).findViewById(R.id.chk_media)).isChecked());
        assertEquals(View.GONE, all.findViewById(R.id.progress).getVisibility());

        main.onBackPressed();
        run(300);
        Recordings.open(main, false);
        camera.clearRequests();
        Recordings.swipe(main, page(main, 0), true);            // the phone's list does not refresh
        run(500);
        assertEquals(0, listRequests().size());
    }

    @Test
    public void eventRecordingsFromHome() throws Exception {
        start(DashcamStandIn.Options.defaults());
        main.findViewById(R.id.btn_gshock_event).performClick();
        runUntil(() -> Recordings.loaded(main, 2) && main.findViewById(R.id.view_pager_custom).isShown(), 10000);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.view_pager_custom)).getCurrentItem());
        assertEquals("Parking", text(R.id.text_channel_mid));
        assertEquals(asList(P), names(page(main, 2)));
        assertEquals(context().getString(R.string.recording_download), text(R.id.btn_text));
    }

    private boolean downloading() {
        return main.findViewById(R.id.layout_download).isShown();
    }

    @Test
    public void selectAndDownload() throws Exception {
        start(DashcamStandIn.Options.defaults().fileBytesPerSecond(30000));
        Recordings.open(main, true);
        View all = page(main, 0);
        Recordings.select(all, P, E, D);
        Recordings.select(all, E);                                   // a second tap clears a row
        assertEquals(asList(true, false, true), asList(checked(all, P), checked(all, E), checked(all, D)));
        camera.clearRequests();
        clickButton(main.findViewById(R.id.view_gallery_bottom), R.id.btn_second);
        assertTrue(runUntil(() -> text(R.id.tv_update_progress_info).startsWith("1 / 2 - "), 10000));
        assertTrue(downloading());
        assertFalse(camera.isRecording());
        assertTrue(camera.isWifiTimeoutHeld());
        assertTrue(runUntil(() -> !downloading(), 20000));
        assertTrue(runUntil(() -> camera.isRecording() && !camera.isWifiTimeoutHeld(), 5000));
        List<String> got = camera.requests();
        assertEquals(asList("cmd ?hold_wifi_timeout", "cmd ?stop_recording=0", "file GET /sd/20240101_130000_P.MP4"), got.subList(0, 3));
        assertTrue(got.contains("cmd ?view_rec_player"));
        assertTrue(got.indexOf("file GET /sd/20240101_120000_D.MP4") < got.indexOf("cmd ?start_recording"));
        assertEquals(asList("20240101_130000_P_P.MP4", "20240101_120000_D.MP4"), Recordings.phoneNames());
        assertEquals(asList(E), names(all));
        assertEquals(0, new File(context().getFilesDir(), "Camera").list().length);   // all published

        main.onBackPressed();
        run(300);
        Recordings.open(main, false);                                // listed on the phone
        assertEquals(asList(P, D), names(page(main, 0)));
        assertEquals(asList(P), names(page(main, 2)));
        main.onBackPressed();
        run(300);
        Recordings.open(main, true);                                 // and no longer on the camera's list
        assertEquals(asList(E), names(page(main, 0)));
    }

    private static boolean checked(View page, String name) {
        return ((CheckBox) Recordings.row(page, name).findViewById(R.id.chk_media)).isChecked();
    }

    @Test
    public void cancelDownload() throws Exception {
        start(DashcamStandIn.Options.defaults().fileBytesPerSecond(20000));
        Recordings.open(main, true);
        View all = page(main, 0);
        Recordings.select(all, P, D);
        clickButton(main.findViewById(R.id.view_gallery_bottom), R.id.btn_second);
        assertTrue(runUntil(() -> text(R.id.tv_update_progress_info).matches("1 / 2 - [1-9].*"), 10000));
        clickButton(main.findViewById(R.id.layout_download), R.id.btn_cancel);
        assertTrue(runUntil(() -> !downloading(), 10000));
        assertTrue(runUntil(() -> camera.isRecording() && !camera.isWifiTimeoutHeld(), 5000));
        assertEquals(asList("20240101_130000_P_P.MP4"), Recordings.phoneNames());     // the finished file only
        assertEquals(0, new File(context().getFilesDir(), "Camera").list().length);   // the partial one deleted
        assertEquals(asList(E, D), names(all));
    }

    @Test
    public void deletePhoneFiles() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        byte[] clip = java.nio.file.Files.readAllBytes(camera.recording("20240101_121000_E.MP4").file);
        for (String name : new String[] {"20240101_120000_D.MP4", "20240101_121000_E.MP4", "20240101_130000_P_P.MP4"}) {
            Recordings.leftOnPhone(name, clip);                      // published at the start
        }
        main = Recordings.start(camera);
        Recordings.open(main, false);
        View all = page(main, 0);
        assertEquals(asList(P, E, D), names(all));
        Recordings.select(all, E, D);
        clickButton(main.findViewById(R.id.view_gallery_bottom), R.id.btn_second);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.dialog_delete_videos), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.btn_left).performClick();
        assertTrue(runUntil(() -> names(all).size() == 1, 5000));
        assertEquals(asList(P), names(all));
        assertEquals(asList("20240101_130000_P_P.MP4"), Recordings.phoneNames());
    }
}
