package com.brirazo.dashcam.gallery;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.fragment.gallery.GalleryFragment;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.StoragePaths;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.DashcamStandIn;

/** The recordings screens reached from the app's start, and the phone's media store they publish to. */
public final class Recordings {

    private Recordings() {
    }

    /** Starts the camera and the app from SplashActivity to MainActivity, connected. */
    public static MainActivity start(DashcamStandIn camera) throws Exception {
        for (Class<?> c : new Class<?>[] {CameraApi.class, StoragePaths.class, AppState.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);  // the app's singletons outlive a test in Robolectric's class loader
        }
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        AppHarness.wifiOn();
        AppHarness.acceptedBefore(true);
        controllers.clear();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        runUntil(() -> Shadows.shadowOf(splash.get()).peekNextStartedActivity() != null, 15000);
        MainActivity main = next(splash.get());
        runUntil(() -> AppState.getInstance().isEnabled(), 15000);
        run(300);
        return main;
    }

    /** Home → recordings → the dashcam or the phone tab; waits for the four lists. */
    public static GalleryFragment open(MainActivity main, boolean dashcam) {
        if (main.getFragmentStack().getCurrentFragment() instanceof HomeFragment) {
            main.findViewById(R.id.btn_recordings).performClick();
            run(300);
        }
        run(1000);
        main.findViewById(dashcam ? R.id.btn_recording_dashcam : R.id.btn_saved_video).performClick();
        runUntil(() -> main.getFragmentStack().getCurrentFragment() instanceof GalleryFragment
                && loaded(main, 3), 15000);
        return (GalleryFragment) main.getFragmentStack().getCurrentFragment();
    }

    /** The list page of a category (0 all, 1 driving, 2 parking, 3 photos). */
    public static View page(MainActivity main, int category) {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.view_pager_custom);
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(category).getView();
    }

    static boolean loaded(MainActivity main, int category) {
        View page = page(main, category);
        return page != null && page.findViewById(R.id.progress).getVisibility() != View.VISIBLE;
    }

    /** The names the list shows, in order. */
    public static List<String> names(View page) {
        List<String> names = new ArrayList<>();
        collect(page, R.id.tv_row_content, names);
        return names;
    }

    /** The date headers the list shows. */
    public static List<String> groups(View page) {
        List<String> groups = new ArrayList<>();
        collect(page, R.id.tv_row_title, groups);
        return groups;
    }

    /** The text shown instead of the list, or null when the list shows. */
    public static String message(View page) {
        TextView error = page.findViewById(R.id.text_error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** The row showing this name. */
    public static View row(View page, String shownName) {
        List<View> rows = new ArrayList<>();
        rows(page, rows);
        for (View row : rows) {
            if (((TextView) row.findViewById(R.id.tv_row_content)).getText().toString().equals(shownName)) return row;
        }
        throw new AssertionError("no row " + shownName + " in " + names(page));
    }

    private static void rows(View v, List<View> out) {
        if (v.getId() == R.id.row) out.add(v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps rows (toggling their check boxes). */
    public static void select(View page, String... shownNames) {
        for (String name : shownNames) row(page, name).performClick();
        run(100);
    }

    /** Taps a row's arrow: checks it and opens the checked items. */
    public static void open(View page, String shownName) {
        row(page, shownName).findViewById(R.id.ic_arrow).performClick();
        run(300);
    }

    /** A finger on the screen from (x0, y0) to (x1, y1), screen coordinates; a tap when both are the same. */
    public static void touch(Activity activity, float x0, float y0, float x1, float y1) {
        View screen = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x1, y1, 0));
        frames(activity, 800);
    }

    /** Lets the app run while the screen is drawn every 50 ms, so that scrolls (pagers) run to their end. */
    public static void frames(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 50) {
            run(50);
            screen.draw(canvas);
        }
    }

    /** A tap on the middle of a view, as a finger on the screen. */
    public static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        touch(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger across a view: from its right edge to its middle (next page), or from its top down (pull). */
    public static void swipe(Activity activity, View view, boolean down) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        if (down) touch(activity, x, at[1] + 10, x, at[1] + 250);
        else touch(activity, at[0] + view.getWidth() - 20, y, x, y);
    }

    private static final Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

    /** The screen the given one started, brought up as Android does (the first one pauses, then stops). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        ActivityController<?> previous = controllers.get(from);
        if (previous != null) previous.pause();
        try {
            ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            controllers.put(controller.get(), controller);
            if (previous != null) previous.stop();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back on a screen opened from the gallery (unless it closed itself): its result goes to the gallery, which comes back. */
    public static void back(Activity screen, MainActivity main) {
        if (!screen.isFinishing()) screen.onBackPressed();
        run(300);
        ActivityController<?> controller = controllers.remove(screen);
        controller.pause();
        Shadows.shadowOf(main).receiveResult(screen.getIntent(), Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        controllers.get(main).restart().resume();
        controller.stop().destroy();
        run(300);
    }

    /** A download left in the app's folder; the start publishes it to the phone's media store. */
    public static void leftOnPhone(String name, byte[] data) throws Exception {
        File dir = new File(AppHarness.context().getFilesDir(), "Camera");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
    }

    /** Names the phone's media store holds (images, then videos). */
    public static List<String> phoneNames() {
        List<String> names = new ArrayList<>();
        for (Map<Long, ContentValues> table : new Map[] {PhoneMedia.images, PhoneMedia.videos}) {
            for (ContentValues v : table.values()) names.add(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        return names;
    }

    /** The phone's media store as the app uses it: rows per table, each file kept at its DATA path. */
    public static class PhoneMedia extends ContentProvider {
        static Map<Long, ContentValues> images = new TreeMap<>(), videos = new TreeMap<>();
        static long nextId;

        @Override
        public boolean onCreate() {
            images = new TreeMap<>();
            videos = new TreeMap<>();
            return true;
        }

        static Map<Long, ContentValues> table(Uri uri) {
            return uri.getPath().contains("/video/") ? videos : images;
        }

        static File file(Uri uri) {
            return new File(table(uri).get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            long id = ++nextId;
            File file = new File(AppHarness.context().getCacheDir(), "storage/" + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                    + "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            file.getParentFile().mkdirs();
            row.put(MediaStore.MediaColumns._ID, id);
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            table(uri).put(id, row);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String like = args == null ? ".*" : args[0].replace("%", ".*");
            for (ContentValues row : table(uri).values()) {
                if (!row.getAsString(MediaStore.MediaColumns.DATA).matches(like)) continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            table(uri).get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            File file = file(uri);
            table(uri).remove(ContentUris.parseId(uri));
            return file.delete() ? 1 : 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
