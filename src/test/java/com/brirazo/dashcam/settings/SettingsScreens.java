package com.brirazo.dashcam.settings;

import static com.brirazo.dashcam.AppHarness.run;
import static com.brirazo.dashcam.AppHarness.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brirazo.dashcam.AppHarness;
import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.LoadingActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.activity.SplashActivity;
import com.brirazo.dashcam.state.AppState;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DashcamStandIn;

/** The app started from its splash screen, connected to the stand-in, and the ways a user works the settings screens. */
abstract class SettingsScreens {

    DashcamStandIn camera;
    ActivityController<MainActivity> main;

    @After
    public void stopCamera() {
        if (camera != null) {
            camera.stop();
        }
    }

    /** Starts the stand-in and the app from SplashActivity (set up before), up to Home connected. */
    MainActivity start(DashcamStandIn.Options options) {
        return start(options, camera -> { });
    }

    /** The same, with the camera's values changed before the app starts. */
    MainActivity start(DashcamStandIn.Options options, java.util.function.Consumer<DashcamStandIn> before) {
        camera = AppHarness.camera(options);
        before.accept(camera);
        AppHarness.wifiOn();
        shadowOf((WifiManager) AppHarness.context().getSystemService(Context.WIFI_SERVICE)).setIs5GHzBandSupported(true);
        AppHarness.acceptedBefore(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        assertTrue("connected", runUntil(() -> AppState.getInstance().isEnabled(), 20000));
        run(500);
        return main.get();
    }

    /** Home's settings button, then the row with the given id; returns the screen that opened. */
    Fragment openSetting(int row) {
        openSettings();
        click(main.get().findViewById(row));
        run(300);
        return current();
    }

    /** Home's settings button: the settings list. */
    Fragment openSettings() {
        click(main.get().findViewById(R.id.btn_menu));
        run(300);
        return current();
    }

    Fragment current() {
        return main.get().getFragmentStack().getCurrentFragment();
    }

    /** Back to Home with the toolbar's back button, as often as needed. */
    void backHome() {
        for (int i = 0; i < 3 && main.get().getFragmentStack().getBackStackCount() > 0; i++) {
            assertEquals("back button shown", View.VISIBLE, main.get().findViewById(R.id.btn_title_back).getVisibility());
            click(main.get().findViewById(R.id.btn_title_back));
            run(300);
        }
        assertEquals(0, main.get().getFragmentStack().getBackStackCount());
    }

    static void click(View view) {
        assertTrue("clickable", view.isEnabled());
        view.performClick();
        run(400);
    }

    /** Taps a ButtonItem row. */
    static void press(View screen, int row) {
        click(screen.findViewById(row).findViewById(R.id.btn_common));
    }

    static boolean enabled(View screen, int row) {
        return screen.findViewById(row).findViewById(R.id.btn_common).isEnabled();
    }

    /** The value an OptionMenu row shows. */
    static String shown(View screen, int row) {
        return ((TextView) screen.findViewById(row).findViewById(R.id.tv_current_item_value)).getText().toString();
    }

    /** Opens an OptionMenu row's dropdown and picks the option with the given text. */
    static void pick(View screen, int row, String option) {
        View menu = screen.findViewById(row);
        click(menu.findViewById(R.id.btn_current_item_value));
        RecyclerView list = first(menu, RecyclerView.class);
        assertTrue("dropdown open", list != null && list.isShown());
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (option.equals(((TextView) item.findViewById(R.id.list_item_here)).getText().toString())) {
                item.performClick();
                run(300);
                assertEquals(option, shown(screen, row));
                assertTrue("dropdown closed", !list.isShown());
                return;
            }
        }
        throw new AssertionError("no option " + option + " in " + row);
    }

    /** The toggle a ToggleItem row shows. */
    static CompoundButton toggle(View screen, int row) {
        return first(screen.findViewById(row), CompoundButton.class);
    }

    /** The first view of the given type shown under v. */
    static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(int id) {
        return AppHarness.context().getString(id);
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Answers the dialog on screen, which asks the given question, with its left (Continue) button. */
    static void confirm(String question) {
        click(dialog(question).findViewById(R.id.btn_left));
    }

    /** Answers the dialog on screen with its right (Cancel) button. */
    static void cancel() {
        click(dialog(null).findViewById(R.id.btn_right));
    }

    private static Dialog dialog(String question) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        if (question != null) {
            assertEquals(question, ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
        }
        return d;
    }

    /** The wait screen MainActivity opened while the camera restarts: MainActivity goes to the background until it closes, then comes back and reconnects. */
    int waitOutRestart() {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull("wait screen", intent);
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
        assertTrue(runUntil(() -> loading.get().isFinishing(), 40000));
        loading.pause().stop().destroy();
        main.restart().resume();
        assertTrue("reconnected", runUntil(() -> AppState.getInstance().isEnabled(), 20000));
        run(500);
        return intent.getIntExtra("time", 0);
    }
}
