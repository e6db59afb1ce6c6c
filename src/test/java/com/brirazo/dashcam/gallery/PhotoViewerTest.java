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

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.PlayPhotoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;

import standin.DashcamStandIn;

/** The photo viewer, opened from the photos of the camera or of the phone. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    private DashcamStandIn camera;
    private MainActivity main;

    @After
    public void stop() {
        if (camera != null) camera.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the photos channel of the camera's or the phone's recordings. */
    private View photos(boolean dashcam) {
        Recordings.open(main, dashcam);
        Recordings.tap(main, ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3));
        return page(main, 3);
    }

    /** Opens the viewer with the given photos checked (the last by its arrow). */
    private PlayPhotoActivity view(View photos, String... shown) {
        for (int i = 0; i < shown.length - 1; i++) Recordings.select(photos, shown[i]);
        Recordings.open(photos, shown[shown.length - 1]);
        PlayPhotoActivity viewer = Recordings.next(main);
        runUntil(() -> !text(viewer, R.id.tv_photo_gps_latitude).contains("Loading"), 5000);
        return viewer;
    }

    /** Page, date, time, name, size, latitude and longitude as the viewer shows them. */
    private static java.util.List<String> info(Activity a) {
        return asList(text(a, R.id.tv_page), text(a, R.id.tv_photo_date), text(a, R.id.tv_photo_time), text(a, R.id.tv_photo_name),
                text(a, R.id.tv_photo_image_size), text(a, R.id.tv_photo_gps_latitude), text(a, R.id.tv_photo_gps_longitude));
    }

    private static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString() : null;
    }

    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        run(500);
    }

    @Test
    public void photoViewerOnDashcam() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults().gps(37.5665, 126.978));
        camera.addPhotoPair(LocalDateTime.of(2024, 1, 2, 9, 30, 0));
        main = Recordings.start(camera);
        PlayPhotoActivity viewer = view(photos(true), "20240101_120500_.JPG", "20240102_093000_.JPG");
        assertEquals(asList("1 / 2", "Date: 01/01/2024", "Time: 12:05 PM", "File: 20240101_120500_F.JPG", "Size: 640x360",
                "Latitude: +48.858398", "Longitude: +2.294500"), info(viewer));
        assertTrue(camera.requests().contains("file GET /sd/20240101_120500_F.JPG"));

        Recordings.swipe(viewer, viewer.findViewById(R.id.photo_view_pager), false);
        runUntil(() -> !text(viewer, R.id.tv_photo_gps_latitude).contains("Loading"), 5000);
        assertEquals(asList("2 / 2", "Date: 01/02/2024", "Time: 9:30 AM", "File: 20240102_093000_F.JPG", "Size: 640x360",
                "Latitude: +37.566502", "Longitude: +126.977997"), info(viewer));

        camera.clearRequests();
        Recordings.tap(viewer, viewer.findViewById(R.id.btn_front_rear));      // the rear camera's photo
        assertEquals("File: 20240102_093000_R.JPG", text(viewer, R.id.tv_photo_name));
        assertEquals(asList("file GET /sd/20240102_093000_R.JPG"), camera.requests());

        camera.clearRequests();
        clickButton(viewer.getWindow().getDecorView(), R.id.btn_bottom);         // download both
        assertTrue(runUntil(() -> Recordings.phoneNames().size() == 2, 10000));
        assertEquals(asList("20240102_093000_F.JPG", "20240102_093000_R.JPG"), Recordings.phoneNames());
        assertTrue(runUntil(() -> !camera.isWifiTimeoutHeld(), 5000));
        assertEquals(asList("cmd ?hold_wifi_timeout", "file GET /sd/20240102_093000_F.JPG", "file GET /sd/20240102_093000_R.JPG",
                "cmd ?resume_wifi_timeout"), camera.requests());
        assertFalse(viewer.findViewById(R.id.btn_common).isEnabled());           // not again

        Recordings.back(viewer, main);                                           // the gallery drops it
        assertEquals(asList("20240101_120500_.JPG"), names(page(main, 3)));
    }

    @Test
    public void deletedPhotoReported() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        camera.addPhotoPair(LocalDateTime.of(2024, 1, 2, 9, 30, 0));
        main = Recordings.start(camera);
        View photos = photos(true);
        camera.deleteRecording("20240101_120500_F.JPG");          // gone from the card after the list was read
        PlayPhotoActivity viewer = view(photos, "20240102_093000_.JPG", "20240101_120500_.JPG");
        assertEquals(context().getString(R.string.dialog_file_has_been_deleted), dialogText());
        confirmDialog();                                          // its page goes
        assertEquals(asList("1 / 1", "Date: 01/02/2024", "Time: 9:30 AM", "File: 20240102_093000_F.JPG"), info(viewer).subList(0, 4));
        Recordings.back(viewer, main);                            // and so does its row
        assertEquals(asList("20240102_093000_.JPG"), names(page(main, 3)));
    }

    @Test
    public void photoViewerOnPhone() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        for (String name : new String[] {"20240101_120500_F.JPG", "20240101_120500_R.JPG"}) {
            Recordings.leftOnPhone(name, java.nio.file.Files.readAllBytes(camera.recording(name).file));
        }
        main = Recordings.start(camera);
        PlayPhotoActivity viewer = view(photos(false), "20240101_120500_.JPG");
        assertEquals(asList("1 / 1", "Date: 01/01/2024", "Time: 12:05 PM", "File: 20240101_120500_F.JPG"), info(viewer).subList(0, 4));
        Recordings.tap(viewer, viewer.findViewById(R.id.btn_front_rear));
        assertEquals("File: 20240101_120500_R.JPG", text(viewer, R.id.tv_photo_name));
        assertEquals(context().getString(R.string.recording_delete), text(viewer, R.id.btn_text));
        clickButton(viewer.getWindow().getDecorView(), R.id.btn_bottom);
        assertEquals(context().getString(R.string.dialog_delete_video), dialogText());
        confirmDialog();                                          // front and rear deleted, the last page: the viewer closes
        assertTrue(runUntil(viewer::isFinishing, 5000));
        assertEquals(0, Recordings.phoneNames().size());
        Recordings.back(viewer, main);
        assertEquals(context().getString(R.string.empty_list), Recordings.message(page(main, 3)));
    }
}
