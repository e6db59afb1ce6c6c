/*
 * Brings the app from SplashActivity to a connected MainActivity against a DashcamStandIn camera,
 * opens the recordings gallery, and reads or drives what it shows. Activities started through next
 * are kept in a map from activity to controller, so next and back can pause, stop, restart and
 * resume them in the order Android uses. Rows, titles and messages are found by depth-first walks
 * over the view tree that match ids and the shown text. Touches are built as MotionEvent sequences
 * dispatched to the decor view, then the screen is drawn for a while so scrolls can finish.
 * PhoneMedia answers the app's media store calls from static in-memory maps, each row backed by a
 * file in the cache directory.
 */
package com.brirazo.dashcam.gallery;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore.MediaColumns;
import android.view.*;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.*;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.fragment.gallery.GalleryFragment;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.*;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import standin.DashcamStandIn;

import static org.robolectric.Shadows.shadowOf;

/** The recordings screens reached from the app's start, what they show, and the phone's media store. */
public final class Recordings {

    /**
     * Filled by next, emptied by start and trimmed by back; back needs main to have been started
     * through next, or its restart finds no controller.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** The app from SplashActivity to MainActivity, connected; the warning shown then is confirmed. */
    public static MainActivity start(DashcamStandIn camera) throws Exception {
        // Only the instance fields of these three singletons are cleared here, so each start
        // builds them again.
        for (Class<?> c : new Class<?>[] {CameraApi.class, StoragePaths.class, AppState.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");  // the app's singletons outlive a test
            f.setAccessible(true);
            f.set(null, null);
        }
        // Registers PhoneMedia under the authority "media", the one MediaStore URIs use, so the
        // app's media store calls reach it.
        Robolectric.setupContentProvider(PhoneMedia.class, "media");
        AppHarness.wifiOn();
        AppHarness.acceptedBefore(true);
        screens.clear();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in place for next, which consumes it; the wait
        // allows up to 15 s.
        runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        MainActivity main = next(splash);
        // Waits for both the connection and a showing dialog; when the time runs out with no
        // dialog, none is confirmed and start returns anyway.
        runUntil(() -> AppState.getInstance().isEnabled() && dialogText() != null, 15000);
        if (dialogText() != null) confirmDialog();
        return main;
    }

    /** The screen the given one started, brought up as Android does: the first pauses, then stops. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<?> previous = screens.get(from);
        // The previous screen pauses before the new one is created, started and resumed, and stops
        // only after that, as Android orders it.
        if (previous != null) previous.pause();
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.put(c.get(), c);
        if (previous != null) previous.stop();
        return c.get();
    }

    /** Back on a screen the gallery opened (unless it closed): its result goes back, the gallery resumes. */
    public static void back(Activity screen, MainActivity main) {
        // A screen that already finished itself gets no back press; the rest of the steps still
        // run.
        if (!screen.isFinishing()) screen.onBackPressed();
        run(300);
        // Removing it here means a screen is brought back only once; a screen not started through
        // next has no controller.
        ActivityController<?> c = screens.remove(screen);
        c.pause();
        // Hands main the screen's result code and data, as onActivityResult would receive them,
        // with the screen's own intent as the request.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Main restarts and resumes before the closed screen stops and is destroyed, matching the
        // return order on Android.
        screens.get(main).restart().resume();
        c.stop().destroy();
        run(300);
    }

    /** Home → recordings → the dashcam's or the phone's tab, until the four lists are loaded. */
    public static void open(MainActivity main, boolean dashcam) {
        // Recordings is tapped only from Home; when the gallery is already shown, only the tab
        // button is pressed.
        if (main.getFragmentStack().getCurrentFragment() instanceof HomeFragment) main.findViewById(R.id.btn_recordings).performClick();
        run(1000);
        main.findViewById(dashcam ? R.id.btn_recording_dashcam : R.id.btn_saved_video).performClick();
        // The wait checks page index 3 alone, the last of the four categories, and gives up after
        // 15 s.
        runUntil(() -> main.getFragmentStack().getCurrentFragment() instanceof GalleryFragment && loaded(main, 3), 15000);
    }

    public static View page(MainActivity main, int category) {
        ViewPager pager = main.findViewById(R.id.view_pager_custom);
        // The page's view may still be null before its fragment is created, which loaded() treats
        // as not loaded.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(category).getView();
    }

    static boolean loaded(MainActivity main, int category) {
        View page = page(main, category);
        // isShown is true only if the progress view and all its ancestors are visible, so a hidden
        // page also counts as loaded.
        return page != null && !page.findViewById(R.id.progress).isShown();
    }

    public static List<String> names(View page) {
        return texts(page, R.id.tv_row_content, new ArrayList<>());
    }

    public static List<String> groups(View page) {
        return texts(page, R.id.tv_row_title, new ArrayList<>());
    }

    /** The text shown instead of a list, or null. */
    public static String message(View page) {
        View error = page.findViewById(R.id.text_error);
        return error.isShown() ? text(error) : null;
    }

    /**
     * Collects texts in depth-first tree order, keeping only views with the id that are currently
     * shown.
     */
    private static List<String> texts(View v, int id, List<String> out) {
        if (v.getId() == id && v.isShown()) out.add(text(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    public static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one is dismissed.
        return dialog != null && dialog.isShowing() ? text(dialog.findViewById(R.id.tv_message)) : null;
    }

    public static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        run(300);
    }

    public static String toastText() {
        // The app's toasts use a custom view, so the text is read from its toast_message rather
        // than from the toast itself.
        return text(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message));
    }

    public static View row(View v, String shown) {
        // Returns the first row, in depth-first order, whose tv_row_content equals the text
        // exactly, or null when none does.
        if (v.getId() == R.id.row && text(v.findViewById(R.id.tv_row_content)).equals(shown)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), shown);
            if (found != null) return found;
        }
        return null;
    }

    public static void select(View page, String... shown) {
        // Rows are clicked in the order the names are given.
        for (String name : shown) row(page, name).performClick();
    }

    /** Taps a row's arrow: it is checked and the checked files open. */
    public static void open(View page, String shown) {
        row(page, shown).findViewById(R.id.ic_arrow).performClick();
        run(300);
    }

    /** A finger from (x0, y0) to (x1, y1) on the screen; the app then runs while the screen is drawn (pagers scroll). */
    public static void touch(Activity a, float x0, float y0, float x1, float y1) {
        View screen = a.getWindow().getDecorView();
        // Every event shares the down time t; ten moves follow 30 ms apart and the up comes at
        // t+330, e.g. from (0, 0) to (100, 0) the moves go through x = 10, 20, up to 100.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Equal start and end points send no moves at all, so the gesture is a plain tap.
        for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x1, y1, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixteen rounds of 50 ms give 800 ms, and drawing each frame calls computeScroll, which
        // scrolling pagers use to advance.
        for (int i = 0; i < 16; i++) {
            run(50);
            screen.draw(canvas);
        }
    }

    /** A tap at a point of a view (fractions of its width and height). */
    public static void tap(Activity a, View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The same point is used as start and end, so touch sends only a down and an up.
        touch(a, at[0] + v.getWidth() * x, at[1] + v.getHeight() * y, at[0] + v.getWidth() * x, at[1] + v.getHeight() * y);
    }

    public static void tap(Activity a, View v) {
        tap(a, v, 0.5f, 0.5f);
    }

    /** Across a view: from its right edge to its middle (next page), or down from its top (pull). */
    public static void swipe(Activity a, View v, boolean down) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // The pull runs 240 px straight down from 10 px below the view's top; PullToRefreshLayout
        // turns that into (240 − touch slop) / 2 px of offset, which must reach its 60 dp head
        // height to refresh.
        if (down) touch(a, x, at[1] + 10, x, at[1] + 250);
        else touch(a, at[0] + v.getWidth() - 20, y, x, y);
    }

    /** A download left in the app's folder: the start publishes it to the phone's media store. */
    public static void leftOnPhone(String name, byte[] data) throws Exception {
        // Files are written under the app's files directory in Camera, where start finds downloads
        // to publish.
        File dir = new File(AppHarness.context().getFilesDir(), "Camera");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
    }

    public static List<String> phoneNames() {
        List<String> names = new ArrayList<>();
        // Image names come first, then video names, each in id order because the tables are
        // TreeMaps.
        for (ContentValues row : PhoneMedia.images.values()) names.add(row.getAsString(MediaColumns.DISPLAY_NAME));
        for (ContentValues row : PhoneMedia.videos.values()) names.add(row.getAsString(MediaColumns.DISPLAY_NAME));
        return names;
    }

    /** The phone's media store, as far as the app uses it. */
    public static class PhoneMedia extends ContentProvider {
        /**
         * Static so phoneNames can read them; onCreate replaces both maps, emptying them each time
         * the provider is set up.
         */
        static Map<Long, ContentValues> images, videos;
        /**
         * One counter serves both tables, so an id is unique across images and videos.
         */
        static long ids;

        @Override
        public boolean onCreate() {
            images = new TreeMap<>();
            videos = new TreeMap<>();
            return true;
        }

        static Map<Long, ContentValues> table(Uri uri) {
            // A path containing "/video/" selects the video table; every other path selects
            // images.
            return uri.getPath().contains("/video/") ? videos : images;
        }

        static File file(Uri uri) {
            return new File(table(uri).get(ContentUris.parseId(uri)).getAsString(MediaColumns.DATA));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The backing file goes under the cache directory at RELATIVE_PATH/DISPLAY_NAME, and
            // DATA stores that path so query, delete and openFile can find it.
            File file = new File(getContext().getCacheDir(), values.getAsString(MediaColumns.RELATIVE_PATH) + "/" + values.getAsString(MediaColumns.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            ContentValues row = new ContentValues(values);
            // The id is increased before use, so the first insert gets 1.
            row.put(MediaColumns._ID, ++ids);
            row.put(MediaColumns.DATA, file.getPath());
            table(uri).put(ids, row);
            return ContentUris.withAppendedId(uri, ids);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : table(uri).values()) {
                // Selection is ignored and only args[0] is used, its SQL % turned into the regex
                // .*, e.g. "%/Camera/%" matches any DATA path containing /Camera/.
                if (!row.getAsString(MediaColumns.DATA).matches(args[0].replace("%", ".*"))) continue;
                Object[] values = new Object[projection.length];
                // A projected column absent from the row is returned as null.
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the row and reports one row updated.
            table(uri).get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            File file = file(uri);
            // The row is removed even when the file delete fails; the count returned reflects only
            // whether the file went.
            table(uri).remove(ContentUris.parseId(uri));
            return file.delete() ? 1 : 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the row's backing file with the mode string converted by
            // ParcelFileDescriptor.parseMode.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
