/*
 * Drives the dashcam app's recordings gallery and photo viewer end to end under Robolectric,
 * starting MainActivity against a DashcamStandIn and checking both the screens and the requests
 * the camera object records. Each test builds its own camera, optionally leaves files on the phone
 * first, starts the app through the Recordings helpers, and then opens the camera's or the phone's
 * list. Many checks first clear the recorded requests so that only the requests of the step under
 * test are compared. The camera and main fields are shared by all helpers, and stop() shuts the
 * camera down after each test.
 */
package com.brirazo.dashcam.gallery;

import static com.brirazo.dashcam.AppHarness.*;
import static com.brirazo.dashcam.gallery.Recordings.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.*;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.*;
import com.brirazo.dashcam.state.AppState;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.*;
import java.util.stream.Collectors;

import standin.DashcamStandIn;

/** The recordings jobs and the photo viewer, from the app's start against the camera stand-in, and the list rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecordingsTest {

    /**
     * Names as the gallery rows show them, with the camera's type letter dropped: P's row is
     * fetched as 20240101_130000_P.MP4 and PHOTO's front file is 20240101_120500_F.JPG.
     */
    static final String D = "20240101_120000.MP4", E = "20240101_121000.MP4", P = "20240101_130000.MP4", PHOTO = "20240101_120500_.JPG";
    private DashcamStandIn camera;
    private MainActivity main;

    private void start(DashcamStandIn.Options options, String... onPhone) throws Exception {
        camera = AppHarness.camera(options);
        // Phone copies of parking files carry a second _P, so the bytes are read from the camera's
        // single-_P file; for example, 20240101_130000_P_P.MP4 is filled from
        // 20240101_130000_P.MP4.
        for (String name : onPhone) leftOnPhone(name, Files.readAllBytes(camera.recording(name.replace("_P_P", "_P")).file));
        // The files are placed before the app starts, so the start already sees what the phone
        // holds.
        main = Recordings.start(camera);
    }

    @After
    public void stop() {
        // The camera is null when a test fails before start() assigns it.
        if (camera != null) camera.stop();
    }

    private String text(int id) {
        return Recordings.text(main, id);
    }

    private static String string(int id) {
        return context().getString(id);
    }

    /**
     * Keeps the recorded requests that contain the given text, in the order they were sent.
     */
    private List<String> requests(String part) {
        return camera.requests().stream().filter(r -> r.contains(part)).collect(Collectors.toList());
    }

    private List<String> labels() {
        // The labels of the previous, current and next channel; at either end the missing
        // neighbour reads as an empty string.
        return asList(text(R.id.text_channel_start), text(R.id.text_channel_mid), text(R.id.text_channel_end));
    }

    /**
     * The index of the current channel: the tests expect 0 All, 1 Driving, 2 Parking and 3 Photos.
     */
    private int channel() {
        return ((ViewPager) main.findViewById(R.id.view_pager_custom)).getCurrentItem();
    }

    private boolean downloading() {
        // The tests treat a visible download panel as a download job still running.
        return main.findViewById(R.id.layout_download).isShown();
    }

    private void bottomButton() {
        // The same button downloads on the camera's list and deletes on the phone's, as its label
        // checks show.
        clickButton(main.findViewById(R.id.view_gallery_bottom), R.id.btn_second);
    }

    private static boolean checked(View page, String name) {
        return ((CheckBox) row(page, name).findViewById(R.id.chk_media)).isChecked();
    }

    private void leaveGallery() {
        main.onBackPressed();
        // Gives the gallery time to close before the next open.
        run(300);
    }

    @Test
    public void chooseDashcamOrPhone() throws Exception {
        start(DashcamStandIn.Options.defaults());
        AppHarness.wifiBroadcast(false);  // the link drops: back on Home, not connected
        run(300);
        assertFalse(AppState.getInstance().isEnabled());
        // Clearing here means the reconnect's requests start at index 0.
        camera.clearRequests();
        Recordings.open(main, true);  // the dashcam's tab connects again first
        assertTrue(AppState.getInstance().isEnabled());
        assertEquals("get ?settings", camera.requests().get(0));
        // Opening the camera's tab fetches all four lists, in this order.
        assertEquals(asList("get ?filelist=ListAll", "get ?filelist=Driving", "get ?filelist=Parking", "get ?filelist=Image"), requests("filelist"));
        assertEquals(string(R.string.recording_download), text(R.id.btn_text));
        // Newest first: 13:00, then 12:10, then 12:00.
        assertEquals(asList(P, E, D), names(page(main, 0)));
        leaveGallery();
        camera.clearRequests();
        Recordings.open(main, false);
        assertEquals(string(R.string.recording_delete), text(R.id.btn_text));
        assertEquals(string(R.string.empty_list), message(page(main, 0)));
        // The phone's list is built without asking the camera for anything.
        assertEquals(0, requests("filelist").size());
    }

    @Test
    public void browseByCategoryAndChannel() throws Exception {
        start(DashcamStandIn.Options.defaults());
        Recordings.open(main, true);
        // The first channel has nothing to its left.
        assertEquals(asList("", "All", "Driving"), labels());
        tap(main, main.findViewById(R.id.text_channel_end));  // the label on the right
        assertEquals(1, channel());
        assertEquals(asList("All", "Driving", "Parking"), labels());
        // Both E and D recordings count as driving.
        assertEquals(asList(E, D), names(page(main, 1)));
        swipe(main, main.findViewById(R.id.view_pager_empty), false);  // a swipe
        assertEquals(2, channel());
        assertEquals(asList(P), names(page(main, 2)));
        tap(main, ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3));  // the last dot
        assertEquals(3, channel());
        assertEquals(asList("Parking", "Photos", ""), labels());
        // The last indicator dot is the Photos channel, where no label follows.
        assertEquals(asList(PHOTO), names(page(main, 3)));  // photo names drop their F
        tap(main, main.findViewById(R.id.text_channel_start));
        assertEquals(2, channel());
    }

    @Test
    public void pullToRefresh() throws Exception {
        start(DashcamStandIn.Options.defaults());
        Recordings.open(main, true);
        View all = page(main, 0);
        // A row selected before the refresh shows whether the selection survives it.
        select(all, E);
        camera.addVideo("20240102_080000_D.MP4");
        camera.clearRequests();
        swipe(main, all, true);  // pull the list down
        assertTrue(runUntil(() -> names(all).size() == 4, 10000));
        // A pull fetches only the combined list, not each category again.
        assertEquals(asList("get ?filelist=ListAll"), requests("filelist"));
        assertEquals(asList("20240102_080000.MP4", P, E, D), names(all));
        // The selection is kept by name, and the newly added row starts unchecked.
        assertEquals(asList(false, false, true, false), asList(checked(all, "20240102_080000.MP4"), checked(all, P), checked(all, E), checked(all, D)));
        leaveGallery();
        Recordings.open(main, false);
        camera.clearRequests();
        swipe(main, page(main, 0), true);  // the phone's list is not pulled
        assertEquals(0, requests("filelist").size());
    }

    @Test
    public void eventRecordingsFromHome() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        // Added before the start, so the Home screen's event count includes it.
        camera.addVideo("20240101_140000_P.MP4");
        main = Recordings.start(camera);
        String events = text(R.id.tv_g_shock);
        main.findViewById(R.id.btn_gshock_event).performClick();
        // The event button opens the gallery on the Parking channel; the wait lasts until that
        // list is loaded and shown.
        assertTrue(runUntil(() -> loaded(main, 2) && main.findViewById(R.id.view_pager_custom).isShown(), 10000));
        assertEquals(2, channel());
        assertEquals(asList("20240101_140000.MP4", P), names(page(main, 2)));
        // The Home count equals the number of parking rows.
        assertEquals(events, String.valueOf(names(page(main, 2)).size()));
        View title = main.findViewById(R.id.title);  // the title bar's text, clear of the back button and the dot
        assertTrue(title.getLeft() >= main.findViewById(R.id.btn_title_back).getRight()
                && title.getRight() <= main.findViewById(R.id.iv_wifi_status).getLeft());
        assertEquals(string(R.string.recording_download), text(R.id.btn_text));
    }

    @Test
    public void selectAndDownload() throws Exception {
        // The slow transfer keeps the job running long enough for its progress to be seen.
        start(DashcamStandIn.Options.defaults().fileBytesPerSecond(30000));
        Recordings.open(main, true);
        View all = page(main, 0);
        select(all, P, E, D);
        select(all, E);  // a second tap clears it
        assertEquals(asList(true, false, true), asList(checked(all, P), checked(all, E), checked(all, D)));
        camera.clearRequests();
        bottomButton();
        // Progress reads the current file number over the total, so "1 / 2" means the first of the
        // two files.
        assertTrue(runUntil(() -> text(R.id.tv_update_progress_info).startsWith("1 / 2 - "), 10000));
        // While files move, the camera stops recording and holds its Wi-Fi timeout.
        assertTrue(downloading() && !camera.isRecording() && camera.isWifiTimeoutHeld());
        assertTrue(runUntil(() -> !downloading() && camera.isRecording() && !camera.isWifiTimeoutHeld(), 20000));
        List<String> got = camera.requests();
        // The Wi-Fi timeout is held, recording stops, and then the newest selected file, P, is
        // fetched first.
        assertEquals(asList("cmd ?hold_wifi_timeout", "cmd ?stop_recording=0", "file GET /sd/20240101_130000_P.MP4"), got.subList(0, 3));
        assertTrue(got.contains("cmd ?view_rec_player"));
        // Recording restarts only after the last file has been fetched.
        assertTrue(got.indexOf("file GET /sd/20240101_120000_D.MP4") < got.indexOf("cmd ?start_recording"));
        // A parking file gains a second _P on the phone, while a driving file keeps its name.
        assertEquals(asList("20240101_130000_P_P.MP4", "20240101_120000_D.MP4"), phoneNames());
        assertEquals(0, new File(context().getFilesDir(), "Camera").list().length);  // all published
        // Downloaded rows leave the camera's list at once.
        assertEquals(asList(E), names(all));
        context().sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        run(500);  // Android's notice of a finished download leaves the screen as it is
        assertEquals(asList(E), names(all));
        leaveGallery();
        Recordings.open(main, false);  // on the phone's list
        // They now appear on the phone's list.
        assertEquals(asList(P, D), names(page(main, 0)));
        leaveGallery();
        Recordings.open(main, true);  // not on the camera's
        // A fresh camera list still leaves them out because the phone holds them.
        assertEquals(asList(E), names(page(main, 0)));
    }

    @Test
    public void cancelDownload() throws Exception {
        start(DashcamStandIn.Options.defaults().fileBytesPerSecond(20000));
        Recordings.open(main, true);
        View all = page(main, 0);
        select(all, P, D);
        bottomButton();
        // The regex asks for a nonzero digit after "1 / 2 - ", so the first file has begun moving
        // before the cancel.
        assertTrue(runUntil(() -> text(R.id.tv_update_progress_info).matches("1 / 2 - [1-9].*"), 10000));
        clickButton(main.findViewById(R.id.layout_download), R.id.btn_cancel);
        assertTrue(runUntil(() -> !downloading() && camera.isRecording() && !camera.isWifiTimeoutHeld(), 10000));
        // The first file had finished, so only the second, unfinished one is lost.
        assertEquals(asList("20240101_130000_P_P.MP4"), phoneNames());  // the finished one only
        assertEquals(0, new File(context().getFilesDir(), "Camera").list().length);  // the part deleted
        // Only the finished P leaves the camera's list.
        assertEquals(asList(E, D), names(all));
    }

    @Test
    public void failedDownloadsStayOnTheCamera() throws Exception {
        start(DashcamStandIn.Options.defaults().fileBytesPerSecond(300));  // 8 KB, then nothing for 27 s
        Recordings.open(main, true);
        View all = page(main, 0);
        select(all, E, D);
        // E is removed from the card after its row was selected.
        camera.deleteRecording("20240101_121000_E.MP4");  // gone from the card before its turn
        bottomButton();
        // Both fetches are tried, the missing E and the stalling D.
        assertTrue(runUntil(() -> requests("file GET").size() == 2, 10000));
        // The long limit lets the stalled read give up.
        assertTrue(runUntil(() -> !downloading() && camera.isRecording() && !camera.isWifiTimeoutHeld(), 120000));
        assertEquals(0, phoneNames().size());
        assertEquals(0, new File(context().getFilesDir(), "Camera").list().length);  // no part left to publish
        // Neither row is dropped, E included, because nothing reached the phone.
        assertEquals(asList(P, E, D), names(all));
    }

    @Test
    public void aFileThePhoneCannotStoreIsKept() throws Exception {
        // A plain file stands where the Movies folder would be made.
        File movies = new File(context().getCacheDir(), "Movies");
        Files.write(movies.toPath(), new byte[0]);  // the phone's Movies folder cannot be made, so the media store cannot write
        start(DashcamStandIn.Options.defaults(), "20240101_120000_D.MP4");
        assertEquals(0, phoneNames().size());
        File kept = new File(context().getFilesDir(), "Camera/20240101_120000_D.MP4");
        // The bytes that could not be published wait in the app's Camera folder.
        assertArrayEquals(Files.readAllBytes(camera.recording("20240101_120000_D.MP4").file), Files.readAllBytes(kept.toPath()));
        movies.delete();
        main = Recordings.start(camera);  // the next start publishes it
        assertEquals(asList("20240101_120000_D.MP4"), phoneNames());
        // Once published, the kept copy is removed.
        assertFalse(kept.exists());
    }

    @Test
    public void deletePhoneFiles() throws Exception {
        start(DashcamStandIn.Options.defaults(), "20240101_120000_D.MP4", "20240101_121000_E.MP4", "20240101_130000_P_P.MP4");
        Recordings.open(main, false);
        View all = page(main, 0);
        // Phone files also show without their type letters, with parking's _P_P dropped.
        assertEquals(asList(P, E, D), names(all));
        select(all, E, D);
        bottomButton();
        assertEquals(string(R.string.dialog_delete_videos), dialogText());
        confirmDialog();
        // Deletion finishes asynchronously, so the test waits for the list to shrink.
        assertTrue(runUntil(() -> names(all).size() == 1, 5000));
        assertEquals(asList(P), names(all));
        // The file itself is gone from the phone, not just its row.
        assertEquals(asList("20240101_130000_P_P.MP4"), phoneNames());
    }

    /** The photos of the camera's or the phone's recordings, and the viewer with the given ones checked (the last by its arrow). */
    private PlayPhotoActivity viewPhotos(boolean dashcam, Runnable before, String... shown) throws Exception {
        Recordings.open(main, dashcam);
        // The fourth indicator dot switches to the Photos channel.
        tap(main, ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3));
        View photos = page(main, 3);
        // Runs once the photos page is loaded but before anything is selected, so it can change
        // the camera behind the shown list.
        before.run();
        // Every name but the last is checked; the last opens the viewer through its row's arrow.
        select(photos, java.util.Arrays.copyOf(shown, shown.length - 1));
        Recordings.open(photos, shown[shown.length - 1]);
        // The activity that the arrow started.
        PlayPhotoActivity viewer = Recordings.next(main);
        // Waits for the location to load; a timeout here is not an error, and callers check the
        // texts themselves.
        runUntil(() -> !Recordings.text(viewer, R.id.tv_photo_gps_latitude).contains("Loading"), 5000);
        return viewer;
    }

    /** Page, date, time, name, size, latitude, longitude. */
    private static List<String> info(Activity a) {
        List<String> info = new ArrayList<>();
        // Read in the order named above, so callers index 0 for the page, 3 for the name and 5 for
        // the latitude.
        for (int id : new int[] {R.id.tv_page, R.id.tv_photo_date, R.id.tv_photo_time, R.id.tv_photo_name, R.id.tv_photo_image_size,
                R.id.tv_photo_gps_latitude, R.id.tv_photo_gps_longitude}) info.add(Recordings.text(a, id));
        return info;
    }

    @Test
    public void photoViewerOnDashcam() throws Exception {
        // The camera's GPS option, which the added photo pair carries.
        start(DashcamStandIn.Options.defaults().gps(37.5665, 126.978));
        camera.addPhotoPair(LocalDateTime.of(2024, 1, 2, 9, 30, 0));
        PlayPhotoActivity viewer = viewPhotos(true, () -> { }, PHOTO, "20240102_093000_.JPG");
        // The first photo's location comes from its file rather than the GPS option, and the date
        // and time are taken from the name.
        assertEquals(asList("1 / 2", "Date: 01/01/2024", "Time: 12:05 PM", "File: 20240101_120500_F.JPG", "Size: 640x360",
                "Latitude: +48.858398", "Longitude: +2.294500"), info(viewer));
        // The spinner is hidden once the photo has loaded.
        assertFalse(viewer.findViewById(R.id.photo_progress).isShown());  // loaded: no spinner over it
        swipe(viewer, viewer.findViewById(R.id.photo_view_pager), false);
        runUntil(() -> !Recordings.text(viewer, R.id.tv_photo_gps_latitude).contains("Loading"), 5000);
        // The added pair reports the GPS option to six decimal places.
        assertEquals(asList("2 / 2", "File: 20240102_093000_F.JPG", "Latitude: +37.566502"), asList(info(viewer).get(0), info(viewer).get(3), info(viewer).get(5)));
        camera.clearRequests();
        // Switching to the rear fetches the rear file and nothing else.
        tap(viewer, viewer.findViewById(R.id.btn_front_rear));  // the rear camera's photo
        assertEquals("File: 20240102_093000_R.JPG", Recordings.text(viewer, R.id.tv_photo_name));
        assertEquals(asList("file GET /sd/20240102_093000_R.JPG"), camera.requests());
        camera.clearRequests();
        clickButton(viewer.getWindow().getDecorView(), R.id.btn_bottom);  // download front and rear
        assertTrue(runUntil(() -> phoneNames().size() == 2 && !camera.isWifiTimeoutHeld(), 10000));
        assertEquals(asList("20240102_093000_F.JPG", "20240102_093000_R.JPG"), phoneNames());
        // Downloading holds the Wi-Fi timeout around the front and then the rear fetch.
        assertEquals(asList("cmd ?hold_wifi_timeout", "file GET /sd/20240102_093000_F.JPG", "file GET /sd/20240102_093000_R.JPG",
                "cmd ?resume_wifi_timeout"), camera.requests());
        // The viewer's common button is disabled after the pair is downloaded.
        assertFalse(viewer.findViewById(R.id.btn_common).isEnabled());
        back(viewer, main);  // the gallery drops it
        // The downloaded pair leaves the camera's photo list.
        assertEquals(asList(PHOTO), names(page(main, 3)));
    }

    @Test
    public void photoViewerOpensAtItsIndexAndOutlivesADownloadBroadcast() throws Exception {
        start(DashcamStandIn.Options.defaults());
        camera.addPhotoPair(LocalDateTime.of(2024, 1, 2, 9, 30, 0));
        // Reuses the viewer's intent with index 1 to open a second viewer on the second photo.
        android.content.Intent second = new android.content.Intent(viewPhotos(true, () -> { }, PHOTO, "20240102_093000_.JPG").getIntent()).putExtra("index", 1);
        PlayPhotoActivity viewer = org.robolectric.Robolectric.buildActivity(PlayPhotoActivity.class, second).setup().get();
        runUntil(() -> !Recordings.text(viewer, R.id.tv_photo_gps_latitude).contains("Loading"), 5000);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.photo_view_pager)).getCurrentItem());
        assertEquals(asList("2 / 2", "File: 20240102_093000_F.JPG"), asList(info(viewer).get(0), info(viewer).get(3)));
        // A concurrent list, since the handler may run on any thread.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();  // on any thread
        // The previous handler is restored in the finally block, so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            context().sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));  // another download ended
            run(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(asList(), crashes);
        // The broadcast neither crashed anything nor closed the viewer.
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void deletedPhotoReported() throws Exception {
        start(DashcamStandIn.Options.defaults());
        camera.addPhotoPair(LocalDateTime.of(2024, 1, 2, 9, 30, 0));
        // PHOTO is removed from the card after the list shows it, then it is opened by its arrow
        // with the newer pair checked.
        PlayPhotoActivity viewer = viewPhotos(true, () -> camera.deleteRecording("20240101_120500_F.JPG"), "20240102_093000_.JPG", PHOTO);
        assertEquals(string(R.string.dialog_file_has_been_deleted), dialogText());
        // Confirming drops the missing photo's page, leaving one.
        confirmDialog();  // its page goes
        assertEquals(asList("1 / 1", "Date: 01/02/2024", "Time: 9:30 AM", "File: 20240102_093000_F.JPG"), info(viewer).subList(0, 4));
        back(viewer, main);  // and its row
        // Back in the gallery, the deleted photo's row is gone too.
        assertEquals(asList("20240102_093000_.JPG"), names(page(main, 3)));
    }

    /** The rear photo stalls past the viewer's 20 s read timeout: no part of it is kept, showing it again fetches it whole. */
    @Test
    public void stalledPhotoKeepsNoPart() throws Exception {
        start(DashcamStandIn.Options.defaults());
        PlayPhotoActivity viewer = viewPhotos(true, () -> { }, PHOTO);
        String rear = "20240101_120500_R.JPG";
        // Where the viewer writes the rear photo as it arrives.
        File copy = new File(context().getFilesDir(), "Temp/" + rear);
        camera.setFileBytesPerSecond(300);  // its first 8 KB, then nothing for 27 s
        tap(viewer, viewer.findViewById(R.id.btn_front_rear));
        // The stall begins after exactly 8192 bytes.
        assertTrue(runUntil(() -> copy.length() == 8192, 5000));
        run(200);
        camera.setFileBytesPerSecond(0);
        long timedOut = System.currentTimeMillis() + 21000;  // on the clock the connection keeps
        // Waits until more than 21 s have passed, beyond the 20 s read timeout.
        runUntil(() -> System.currentTimeMillis() > timedOut, 100000);
        tap(viewer, viewer.findViewById(R.id.btn_front_rear));  // the front, then the rear again
        tap(viewer, viewer.findViewById(R.id.btn_front_rear));
        // Showing the rear again fetches it a second time, past the old 8192 bytes.
        assertTrue(runUntil(() -> requests("file GET /sd/" + rear).size() == 2 && copy.length() > 8192, 10000));
        // The copy matches the camera's file byte for byte, so no part of the first try is left in
        // it.
        assertArrayEquals(Files.readAllBytes(camera.recording(rear).file), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void photoViewerOnPhone() throws Exception {
        // Both halves of the pair are on the phone.
        start(DashcamStandIn.Options.defaults(), "20240101_120500_F.JPG", "20240101_120500_R.JPG");
        PlayPhotoActivity viewer = viewPhotos(false, () -> { }, PHOTO);
        assertEquals(asList("1 / 1", "Date: 01/01/2024", "Time: 12:05 PM", "File: 20240101_120500_F.JPG"), info(viewer).subList(0, 4));
        assertFalse(viewer.findViewById(R.id.photo_progress).isShown());
        tap(viewer, viewer.findViewById(R.id.btn_front_rear));
        assertEquals("File: 20240101_120500_R.JPG", Recordings.text(viewer, R.id.tv_photo_name));
        clickButton(viewer.getWindow().getDecorView(), R.id.btn_bottom);  // delete
        assertEquals(string(R.string.dialog_delete_video), dialogText());
        // A single page, so the viewer closes once it is deleted.
        confirmDialog();  // front and rear; the last page closes
        assertTrue(runUntil(viewer::isFinishing, 5000));
        assertEquals(0, phoneNames().size());
        back(viewer, main);
        // The Photos page is left empty.
        assertEquals(string(R.string.empty_list), message(page(main, 3)));
    }

    @Test
    public void groupingHidingAndFilters() throws Exception {
        camera = AppHarness.camera(DashcamStandIn.Options.defaults());
        // These two names sit just either side of midnight, so they fall into separate day groups.
        camera.addVideo("20231231_235959_D.MP4");
        camera.addVideo("20240102_000001_E.MP4");
        for (String name : new String[] {"20240101_130000_P_P.MP4", "20240101_120500_F.JPG",       // downloaded before
                "20240103_100000_D.MP4", "20240103_110000_E.MP4", "20240103_120000_M.MP4", "20240103_130000_E_P.MP4",
                "Coastal_trip.MP4"}) {                                                                // a name with no date
            leftOnPhone(name, new byte[1]);
        }
        main = Recordings.start(camera);
        Recordings.open(main, true);  // newest first, a group a day; what the phone holds (same first 16 characters) left out
        // Groups are dated month/day/year, newest first, one per day.
        assertEquals(asList("01/02/2024", "01/01/2024", "12/31/2023"), groups(page(main, 0)));
        // P is left out because the phone holds 20240101_130000_P_P.MP4 with the same first 16
        // characters.
        assertEquals(asList("20240102_000001.MP4", E, D, "20231231_235959.MP4"), names(page(main, 0)));
        // The parking and photo lists are empty, since the phone holds their only items.
        assertEquals(asList(string(R.string.empty_list), string(R.string.empty_list)), asList(message(page(main, 2)), message(page(main, 3))));
        leaveGallery();
        Recordings.open(main, false);  // the phone's: driving = D. or E., parking = _P
        // A name with no date sorts first, an M file shows without its letter, and E_P keeps its E
        // once the _P is dropped.
        assertEquals(asList("Coastal_trip.MP4", "20240103_130000_E.MP4", "20240103_120000.MP4", "20240103_110000.MP4", "20240103_100000.MP4", P),
                names(page(main, 0)));
        // Driving keeps D and E files but not E_P, and not M.
        assertEquals(asList("20240103_110000.MP4", "20240103_100000.MP4"), names(page(main, 1)));
        // Any name ending in _P is a parking recording.
        assertEquals(asList("20240103_130000_E.MP4", P), names(page(main, 2)));
    }

    @Test
    public void selectionLimitsAndListTexts() throws Exception {
        start(DashcamStandIn.Options.defaults());
        List<String> shown = new ArrayList<>(asList(P, E, D));
        // Adds 18 driving videos, 20240102_000010 to _000027, for 21 rows in all.
        for (int i = 10; i < 28; i++) shown.add(camera.addVideo("20240102_0000" + i + "_D.MP4").name.replace("_D", ""));
        Recordings.open(main, true);
        View all = page(main, 0);
        camera.clearRequests();
        // With nothing selected, a dialog asks for a choice.
        bottomButton();  // nothing selected
        assertEquals(string(R.string.recording_select_file), dialogText());
        confirmDialog();
        select(all, shown.toArray(new String[0]));
        bottomButton();  // 21 selected
        // Twenty-one selections exceed the limit, and the toast blocks the download.
        assertEquals(string(R.string.txt_maximum_select), toastText());
        run(1000);
        // No file was fetched after the refusal.
        assertEquals(0, requests("file GET").size());
        select(all, P);
        // Unchecking P leaves exactly 20, which is allowed.
        bottomButton();  // 20 selected
        assertTrue(runUntil(() -> names(all).size() == 1, 20000));
        // One fetch for each selected file.
        assertEquals(20, requests("file GET").size());
        camera.formatCard();  // an empty card
        swipe(main, all, true);
        assertTrue(runUntil(() -> string(R.string.empty_list).equals(message(all)), 5000));
        // The old rows are cleared, not just covered by the message.
        assertEquals(0, names(all).size());  // and no list left over
        camera.setOffline(true);  // no answer
        swipe(main, all, true);
        // With the camera not answering, the list shows the network message instead.
        assertTrue(runUntil(() -> string(R.string.txt_network_unstable).equals(message(all)), 10000));
    }
}
