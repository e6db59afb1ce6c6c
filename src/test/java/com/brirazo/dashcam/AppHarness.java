package com.brirazo.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.brirazo.dashcam.activity.InitialSetupActivity;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.network.MultiNetworkHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.prefs.SharedPrefs;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.StoragePaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import standin.DashcamStandIn;

/** What a phone gives the app (Wi-Fi linked to the camera), the camera stand-in, and the screens' flow. */
public final class AppHarness {

    private AppHarness() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** This machine's address the stand-in listens on: 127.0.0.1, or another loopback address in DASHCAM_HOST. */
    public static final String HOST = System.getenv().getOrDefault("DASHCAM_HOST", "127.0.0.1");

    /** A new app process: the app's singletons and static timers, which outlive a test under Robolectric, start again. */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        ReflectionHelpers.setStaticField(CameraApi.class, "instance", null);
        ReflectionHelpers.setStaticField(StoragePaths.class, "instance", null);
        ReflectionHelpers.setStaticField(MultiNetworkHelper.class, "connectivityManager", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "lastBackPressTime", 0L);
        ReflectionHelpers.setStaticField(InitialSetupActivity.class, "lastBackPressTime", 0L);
        ReflectionHelpers.setStaticField(HomeFragment.class, "lastTapTime", 0L);
        ReflectionHelpers.setStaticField(HomeFragment.class, "tapCount", 0);
    }

    /** In a new app process, starts the camera stand-in on this machine and points the app's address setting at it. */
    public static DashcamStandIn camera(DashcamStandIn.Options options) {
        newProcess();
        DashcamStandIn camera = DashcamStandIn.start(HOST, options);
        new SettingPreferences(context()).saveValue("camera_address", HOST);
        return camera;
    }

    /** The phone's Wi-Fi is on and linked, as Android reports it when joined to the camera's network. */
    public static void wifiOn() {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setSSID("DASHCAM");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The start-up screens already accepted, as after a first run. */
    public static void acceptedBefore(boolean connectedBefore) {
        SharedPrefs info = new SharedPrefs(context(), "INFO_PREFERENCES");
        info.saveValue("INFO_ACCEPTANCE", false);
        info.saveValue("ACCEPTANCE", false);
        info.saveValue("OVERLAY_TUTORIAL", false);
        new SettingPreferences(context()).saveValue("KEY_CONNECT_FLAG", connectedBefore);
    }

    /** Android's broadcast for a Wi-Fi link that comes up or goes down. */
    public static void wifiBroadcast(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** Lets the app run for the given time: network callbacks arrive, the main looper and its clock go on. */
    public static void run(long millis) {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (long t = 0; t < millis; t += 50) {
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs until the condition holds, at most the given time; returns whether it held. */
    public static boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 50) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        return condition.getAsBoolean();
    }

    /** The activity the given one started, brought up as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        run(100);
    }

    /** Taps a ButtonItem row (its inner btn_common) found under the given id. */
    public static void clickButton(View parent, int id) {
        parent.findViewById(id).findViewById(R.id.btn_common).performClick();
        run(100);
    }

    /** Saves what the screen shows under target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
