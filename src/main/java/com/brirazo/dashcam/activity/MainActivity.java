/*
 * Runs the camera app's main screen: a toolbar (title, logo or back button, info and Wi-Fi status
 * icons) above a fragment container managed by a FragmentNavigator. Tab clicks go through
 * navigateToTag and then showFragment. Camera connection state lives in the shared AppState
 * singleton. Lifecycle callbacks, Wi-Fi broadcasts and tab clicks call CameraApi.fetchSettings and
 * then, depending on the "mode" preference, mark the camera connected, open InitialSetupActivity
 * with request code 100, or fall back to disconnected. Wi-Fi, USB and download receivers are
 * registered in onStart and unregistered in onStop, and the shared dialog field is reused for
 * reconnect and warning messages.
 */
package com.brirazo.dashcam.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.dialog.CustomDialog;
import com.brirazo.dashcam.fragment.firmware.HomeFragment;
import com.brirazo.dashcam.fragment.firmware.SoftwareFragment;
import com.brirazo.dashcam.fragment.gallery.GalleryFragment;
import com.brirazo.dashcam.fragment.gallery.GalleryTotalFragment;
import com.brirazo.dashcam.live.UdpLiveFragment;
import com.brirazo.dashcam.navigation.FragmentNavigator;
import com.brirazo.dashcam.settings.fragment.SettingFragment;
import com.brirazo.dashcam.network.HttpHelper;
import com.brirazo.dashcam.network.MultiNetworkHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.receiver.DownloadCompleteReceiver;
import com.brirazo.dashcam.receiver.NoopReceiver;
import com.brirazo.dashcam.receiver.WifiStateReceiver;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.NotificationHelper;
import com.brirazo.dashcam.util.Sleeper;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.FontTightTextView;
import com.brirazo.dashcam.view.menu.TitleBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener, DownloadCompleteReceiver.DownloadListener {

    /**
     * Time of the last back press on the home screen, in epoch milliseconds. Being static, it is
     * shared by every instance of this activity in the process and survives the activity being
     * recreated.
     */
    private static long lastBackPressTime;
    SettingPreferences prefs;
    /**
     * Access-point SSID read from the "wifi_ap_ssid" preference in onResume. checkWifiSsid falls
     * back to it when the platform reports no usable SSID.
     */
    String ssid = "";
    /**
     * Set in initServices. checkWifiSsid fetches it again if it is null, but verifyConnection and
     * onResume use it without a null check, so initServices has to have run first.
     */
    private WifiManager wifiManager;
    private final String tag = MainActivity.class.getSimpleName();
    private View toolbarDim;
    private View toolbar;
    private FragmentNavigator fragmentStack;
    private HomeFragment homeFragment;
    private GalleryTotalFragment recordingFragment;
    private SettingFragment settingFragment;
    private SoftwareFragment softwareFragment;
    /**
     * Set true in onCreate and onStart; cleared in onPause, onStop and markDialogDismissed. When
     * it is false after a reconnect, the firmware warning is skipped, and resetUi and the connect
     * task call markDialogDismissed.
     */
    private boolean visible = true;
    /**
     * The navigator listener sets only 0 to 3 (home, live, recording, settings). showFragment
     * skips a push when the requested index already equals this value.
     */
    private int currentTag = 0;//tab Selected!
    private ImageView wifiStatusIcon;
    private ImageView infoIcon;
    private NoopReceiver usbReceiver;
    private WifiStateReceiver wifiReceiver;
    private ImageButton logoButton, backButton;
    private FontTightTextView titleView;
    private DownloadCompleteReceiver downloadReceiver;
    private CustomDialog dialog, firmwareDialog;
    /**
     * Set by showFirmwareNotification. checkStatusAndRoute posts the firmware notification only
     * while this is false.
     */
    private boolean notificationShown = false;

    /**
     * Filters repeated taps through DebouncedClickListener with the value 300. Only the iv_info id
     * is handled; any other view passed in does nothing.
     */
    DebouncedClickListener infoClickListener = new DebouncedClickListener(300) {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.iv_info:
                    onInfoClicked();
                    break;
            }
        }
    };

    /**
     * Holds at most one task: startConnectTask cancels the previous one before replacing it, and
     * onDestroy cancels whatever is left.
     */
    private WifiConnectTask connectTask;

    /**
     * Used by verifyConnection to report whether the camera is usable. The result is true only
     * when settings were fetched and the mode is neither "open" nor "diagnostics".
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Sets the shared AppState status to 0 before finishing; isFirstRun reports status 0 as true.
     */
    private void exitApp() {
        Logger.debug("finishApp", true);
        getDeviceState().setStatus((byte) 0);
        finish();
    }

    /**
     * Builds the navigator with home as its root. It then attaches a listener that runs on every
     * fragment change: it sets the title, chooses between logo and back button, sets the info icon
     * and records the tab index.
     */
    private void initFragments() {
        fragmentStack = new FragmentNavigator(
                getSupportFragmentManager(),
                R.id.frame_container,
                R.anim.slide_in_left,
                R.anim.slide_in_right,
                R.anim.slide_in_right,
                R.anim.slide_out_right);

        homeFragment = new HomeFragment();
        settingFragment = new SettingFragment();
        softwareFragment = new SoftwareFragment();
        recordingFragment = new GalleryTotalFragment();
        // The root is set before the listener exists, so the first title and tag are set by hand
        // on the next two lines.
        fragmentStack.setRootFragment(homeFragment);
        setCurrentTag(0);
        setTitle(getString(R.string.title_home));
        fragmentStack.setListener(fragment -> {
            if (fragment instanceof HomeFragment) {
                updateTitleAndButtons(getString(R.string.title_home), true, true, true);
                setCurrentTag(0);
            } else if (fragment instanceof UdpLiveFragment) {
                updateTitleAndButtons(getString(R.string.title_live), false, true, true);
                setCurrentTag(1);
            } else if (fragment instanceof GalleryTotalFragment) {
                updateTitleAndButtons(getString(R.string.title_recording), false, true, true);
                setCurrentTag(2);
            } else if (fragment instanceof SettingFragment) {
                updateTitleAndButtons(getString(R.string.title_setting), false, true, true);
                setCurrentTag(3);
            } else if (fragment instanceof GalleryFragment) {
                // A null title leaves the previous title in place, because updateTitleAndButtons
                // ignores empty titles. The gallery's onResume is called directly each time it
                // becomes current.
                updateTitleAndButtons(null, false, true, false);
                fragment.onResume();
            } else if (fragment instanceof SoftwareFragment) {
                updateTitleAndButtons(getString(R.string.software), false, true, false);
            } else {
                updateTitleAndButtons(null, false, true, false);
            }
            // Hides the soft keyboard on every fragment change, so focus left on the previous
            // fragment's input does not keep the keyboard open.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null && imm != null) {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
    }

    private void initServices() {
        prefs = new SettingPreferences(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void initExtra() {

    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread. It leaves fullscreen, marks
     * the camera disconnected and clears the back stack down to the home root.
     */
    private void resetUi() {
        runOnUiThread(() -> {
            setFullscreenMode(false);
            setConnected(false);
            hideFragments();
            Logger.debugTagged(tag, "isDialogShowing " + visible, true);
            if (!visible) {
                markDialogDismissed();
            }
        });
    }

    /**
     * The receiver object is reused across start/stop cycles but gets a new ConnectionHandler each
     * time. Each registration is paired with the unregister in onStop.
     */
    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        wifiReceiver.setListener(new ConnectionHandler());

        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Maps the four WifiStateReceiver events to actions. The two connected events request the
     * Wi-Fi network through MultiNetworkHelper and query the camera from its callback; the other
     * two move to the disconnected state.
     */
    public class ConnectionHandler implements WifiStateReceiver.WifiStateListener {
        final MainActivity activity = MainActivity.this;

            @Override
            public void onConnected() {
                Logger.error("onCheckWifiStatus", true);
                // The SSID query is issued from the requestNetwork callback, not directly from
                // this method.
                MultiNetworkHelper.create(MainActivity.this).requestNetwork(ConnectivityManager.TYPE_WIFI, () -> {
                    CameraApi cameraApi = CameraApi.getInstance(MainActivity.this);
                    // Inside this lambda "this" is the ConnectionHandler, not the
                    // activity, so that listener is what MainConnectionListener receives.
                    cameraApi.getWifiSsid(new MainConnectionListener(this));
                });
            }

            @Override
            public void onConnectedIdle() {
                Logger.error("onCheckSsid", true);
                MultiNetworkHelper.create(MainActivity.this).requestNetwork(ConnectivityManager.TYPE_WIFI, () -> {
                    CameraApi cameraApi = CameraApi.getInstance(MainActivity.this);
                    cameraApi.fetchSettings(true, new MainNetworkCallback(this));
                });
            }

            @Override
            public void onReady() {
                // Marks the camera disconnected and closes the software fragment's dialogs. Unlike
                // onDisconnected, it leaves the fragment stack and fullscreen state alone.
                Logger.error("onNetworkOff", true);
                setConnected(false);
                if (softwareFragment != null) softwareFragment.dismissDialogs();
            }

            @Override
            public void onDisconnected() {
                Logger.error("onNotConnected", true);
                Logger.debugTagged(tag, "registerActionReceiver : " + visible, false);
                resetUi();
            }
    }

    /**
     * A new receiver is created on every call, replacing the field. The previous one therefore has
     * to be unregistered in onStop before the next onStart.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadCompleteReceiver(this);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * The USB receiver object is reused across cycles but gets a new MainUsbListener each time. It
     * listens for the USB state broadcast.
     */
    private void registerUsbReceiver() {
        if (usbReceiver == null) {
            usbReceiver = new NoopReceiver();
        }
        usbReceiver.setListener(new MainUsbListener(this));
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    /**
     * Marks the camera disconnected and clears visible. While visible stays false, the
     * post-reconnect firmware warning is skipped until onStart or onCreate sets it again.
     */
    final void markDialogDismissed() {
        setConnected(false);
        visible = false;
    }

    /**
     * Acts only in "normal" mode, showing a one-button warning (the right button is hidden with
     * empty text). Confirming resets AppState state to 0. If ViewUtils.checkFirmwareUpdate reports
     * an update, it opens the software screen; otherwise it cancels the firmware notification and
     * shows the success dialog if "try_fw_update" is set. The flag is cleared only after that
     * check, so the success dialog can appear for that attempt.
     */
    private void checkFirmwareUpdate() {
        String mode = prefs.getStringDefault("mode");
        if ("normal".equals(mode)) {
            if (dialog == null) {
                dialog = new CustomDialog(MainActivity.this);
            }

            dialog.setMessage(getString(R.string.dialog_warning));
            dialog.showButtons();
            dialog.setLeftButton(true, getString(R.string.btn_confirm));
            dialog.setRightButton(false, "");
            dialog.setButtonListener(new CustomDialog.ButtonListener() {
                @Override
                public void onLeftClick() {
                    super.onLeftClick();
                    dialog.dismiss();
                    getDeviceState().setState((byte) 0);
                    if (softwareFragment != null) softwareFragment.dismissDialogs();
                    if (ViewUtils.checkFirmwareUpdate(prefs)) {
                        fragmentStack.showFragment(softwareFragment);
                    } else {
                        NotificationHelper.cancelNotification(MainActivity.this, NotificationHelper.NOTIFICATION_ID);
                        checkFirmwareUpdateFlag();
                    }
                    prefs.saveValue("try_fw_update", false);
                }
            });
            dialog.show();
        }
    }

    private void onInfoClicked() {
        openInformation();
    }

    /**
     * Reuses the shared dialog, so a later show from another caller replaces this message. With
     * buttons hidden, the dialog closes only when a fetch callback dismisses it.
     */
    private void showReconnectDialog() {
        if (dialog == null) {
            dialog = new CustomDialog(this);
        }
        dialog.setMessage(getString(R.string.dialog_reconnect2));
        dialog.hideButtons();
        dialog.show();
    }

    private void cancelConnectTaskWrapper() {
        cancelConnectTask();
    }


    /**
     * cancel(true) may interrupt the background sleep. The field is cleared in every case because
     * an AsyncTask can execute only once, so startConnectTask always needs a new instance.
     */
    private void cancelConnectTask() {
        if (connectTask != null) {
            if (!connectTask.isCancelled()) {
                connectTask.cancel(true);
            }
            connectTask = null;
        }
    }

    /**
     * Shows a reconnect dialog naming the SSID, waits one second off the UI thread, then fetches
     * camera settings. On success it marks the camera connected, clears the stack, routes by mode
     * and, while visible, shows the firmware warning. On error it only marks the camera
     * disconnected and clears the stack.
     */
    @SuppressLint("StaticFieldLeak")
    private class WifiConnectTask extends AsyncTask<Void, Void, Byte> {
        private String ssid;

        private WifiConnectTask(String ssid) {
            // With a null argument, the SSID comes from the current Wi-Fi connection, which the
            // platform usually returns wrapped in double quotes.
            this.ssid = ssid == null ? wifiManager.getConnectionInfo().getSSID() : ssid;
        }


        @Override
        protected Byte doInBackground(Void... voids) {
            // The returned 0 sends onPostExecute into the settings-fetch branch. A non-zero result
            // would mark the camera disconnected instead.
            Sleeper.sleepMillis(1000);
            return 0;
        }

        @Override
        protected void onPostExecute(Byte result) {
            super.onPostExecute(result);
            if (result != 0) {
                setConnected(false);
                if (!visible) {
                    markDialogDismissed();
                }
            } else {
                CameraApi cameraApi = CameraApi.getInstance(MainActivity.this);
                cameraApi.fetchSettings(true, new CameraApi.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        if (softwareFragment != null) softwareFragment.dismissDialogs();
                        setConnected(true);
                        hideFragments();
                        Logger.debugTagged(tag, "onSuccess!", true);
                        checkStatusAndRoute();
                        if (dialog != null) dialog.dismiss();
                        if (visible) {
                            checkFirmwareUpdate();
                        }
                    }

                    @Override
                    public void onError() {
                        Logger.debugTagged(tag, "onError!", true);
                        if (dialog != null) dialog.dismiss();
                        setConnected(false);
                        hideFragments();
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, so this runnable executes immediately.
            // If the activity is finishing, nothing is shown and the dialog reference is dropped,
            // so the next caller creates a new one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (dialog == null) {
                            dialog = new CustomDialog(MainActivity.this);
                        }
                        // The mode is only logged here; the message always names the task's SSID.
                        String mode = prefs.getStringDefault("mode");
                        Logger.debugTagged(tag, "check Status : " + mode, true);
                        dialog.setMessage(getString(R.string.dialog_reconnect) + " " + ssid);
                        dialog.hideButtons();
                        dialog.show();
                    } else {
                        dialog = null;
                    }
                }
            });
        }
    }

    /**
     * Uses its own firmwareDialog instance, so reconnect messages that reuse the shared dialog
     * cannot replace its text. The confirm button only runs the base ButtonListener behaviour.
     */
    private void showFirmwareSuccessDialog() {
        if (firmwareDialog == null) {
            firmwareDialog = new CustomDialog(this);
        }
        firmwareDialog.setMessage(getString(R.string.txt_fw_success));
        firmwareDialog.showButtons();
        firmwareDialog.setLeftButton(true, getString(R.string.btn_confirm));
        firmwareDialog.setRightButton(false, "");
        firmwareDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
            }
        });
        firmwareDialog.show();
    }

    /**
     * Formats the phone's current time in the default time zone with a literal Z suffix, then
     * sends it to the camera with a null second argument. For example, 09:05:03.250 becomes
     * "...T09:05:03.250Z". Locale.US keeps the digits ASCII whatever the device language.
     */
    private void logCurrentTime() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        String currentTime = sdf.format(new Date());
        CameraApi.getInstance(this).setLangAndDatetime(currentTime, null);
        Logger.debugTagged(tag, "currentTime : " + currentTime, true);
    }

    /**
     * Null or empty titles keep the current title. The logo and back button are exclusive: one is
     * VISIBLE while the other is GONE.
     */
    private void updateTitleAndButtons(String title, boolean showLogo, boolean showInfo, boolean dimToolbar) {
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        logoButton.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        backButton.setVisibility(showLogo ? View.GONE : View.VISIBLE);
        infoIcon.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        applyToolbarState(dimToolbar);
    }

    /**
     * Cancels any running task first, so only one reconnect dialog and settings fetch is active at
     * a time.
     */
    private void startConnectTask(String ssid) {
        cancelConnectTask();
        connectTask = new WifiConnectTask(ssid);
        connectTask.execute();
    }


    private void applyToolbarState(boolean dimmed) {
    }

    private void setCurrentTag(int tag) {
        currentTag = tag;
    }

    /**
     * Returns the AppState singleton at once. As a side effect, it queues a UI-thread refresh that
     * colours the Wi-Fi icon green or red from isEnabled and sets status to 1 or 0 to match.
     * Before wifiStatusIcon is bound, as in onCreate's first log call, the refresh does nothing.
     * When called off the UI thread, the refresh can run after the caller has changed the state.
     */
    public AppState getDeviceState() {
        final AppState appState = AppState.getInstance();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wifiStatusIcon != null) {
                    wifiStatusIcon.setImageResource(appState.isEnabled() ? R.drawable.common_symbol_green : R.drawable.common_symbol_red);
                    appState.setStatus(appState.isEnabled() ? (byte) 1 : (byte) 0);
                }
            }

        });
        return appState;

    }

    /**
     * Pops one entry while the back stack is non-empty; at the root it exits the app.
     */
    private void popFragmentOrExit() {
        if (fragmentStack.getBackStackCount() > 0) {
            fragmentStack.popBackStack();
        } else {
            exitApp();
        }
    }


    /**
     * The "try_fw_update" flag, default false, decides whether the success dialog is shown.
     */
    private void checkFirmwareUpdateFlag() {
        if (prefs.getBoolean("try_fw_update", false)) {
            showFirmwareSuccessDialog();
        }
    }

    /**
     * Compares the language index stored in "language" (default 1) with the phone's locale. When
     * they differ, it sends the phone's language index to the camera and stores that index only on
     * success, so the camera follows the phone. For example, with the phone in French and a stored
     * code other than "fr", getLanguageIndex("fr") is sent.
     */
    private void syncLanguage() {
        int langIndex = prefs.getInt("language", 1);
        Configuration config = getApplicationContext().getResources().getConfiguration();
        String currentLang = config.locale.getLanguage();
        // Chinese locales whose full form is not exactly zh_CN_#Hans are mapped to the code
        // "zh_another".
        if (currentLang.equals("zh")) {
            if (!config.locale.toString().equals("zh_CN_#Hans")) {
                currentLang = "zh_another";
            }
        }

        if (!ViewUtils.getLanguageCode(langIndex).equals(currentLang)) {

            final String tempCurLang = currentLang;
            CameraApi cameraApi = CameraApi.getInstance(this);
            cameraApi.setLanguage(ViewUtils.getLanguageIndex(currentLang), new HttpHelper.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    prefs.saveValue("language", ViewUtils.getLanguageIndex(tempCurLang));
                }


                // On failure the stored index is left unchanged, so the next call finds the
                // mismatch and sends again.
                @Override
                public void onError(String error) {

                }
            });
        }

        Logger.debugTagged(tag, "saveLang : " + ViewUtils.getLanguageCode(langIndex) + " // " + currentLang, true);

    }

    /**
     * Treats Wi-Fi as linked only when Wi-Fi is enabled and the link speed is positive; in every
     * other case it marks the camera disconnected.
     */
    final void checkWifiSsid() {
        int linkSpeed = 0;
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        boolean wifiEnabled = false;

        if (wifiManager != null) {
            wifiEnabled = wifiManager.isWifiEnabled();
        }

        if (wifiEnabled) {
            linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
            Logger.debugTagged(tag, "linkSpeed : " + linkSpeed, true);
            if (linkSpeed > 0) {
                String connectedSsid = wifiManager.getConnectionInfo().getSSID();
                // Strips the platform's quotes, e.g. "\"Cam\"" becomes Cam. An empty, "0x" or
                // "<unknown ssid>" result falls back to the ssid field.
                connectedSsid = connectedSsid.replaceAll("\"", "");

                if (connectedSsid.equals("") || connectedSsid.equals("0x") || connectedSsid.equals("<unknown ssid>")) {
                    connectedSsid = ssid;
                }
                startConnectTask(connectedSsid);
                return;
            }
        }

        setConnected(false);


    }

    /**
     * Shows the reconnect dialog, then fetches settings. Mode "open" launches initial setup with
     * request 100; "diagnostics" reports false; both then mark the camera disconnected. Any other
     * mode marks it connected and reports true. A fetch error or Wi-Fi being off reports false.
     * The dialog is dismissed on every path, and the callback may be null.
     */
    public void verifyConnection(int tabTag, final ResultCallback callback) {
        showReconnectDialog();
        if (wifiManager.isWifiEnabled()) {
            MultiNetworkHelper.create(this).requestNetwork(ConnectivityManager.TYPE_WIFI, null);
            CameraApi cameraApi = CameraApi.getInstance(this);
            cameraApi.fetchSettings(true, new CameraApi.ResultCallback() {
                @Override
                public void onSuccess() {
                    String mode = prefs.getStringDefault("mode");
                    Logger.debugTagged(tag, "check Status2 : " + mode, true);
                    if ("open".equals(mode)) {
                        hideFragments();
                        Intent initialSetupIntent = new Intent(MainActivity.this, InitialSetupActivity.class);
                        startActivityForResult(initialSetupIntent, 100);
                        markDialogDismissed();
                    } else if ("diagnostics".equals(mode)) {
                        if (callback != null) callback.onResult(false);
                        markDialogDismissed();
                    } else {
                        setConnected(true);
                        if (callback != null) callback.onResult(true);
                    }
                    if (dialog != null) dialog.dismiss();
                }

                @Override
                public void onError() {
                    if (callback != null) callback.onResult(false);
                    if (dialog != null) dialog.dismiss();
                }
            });
        } else {
            if (callback != null) callback.onResult(false);
            if (dialog != null) dialog.dismiss();
        }
    }

    /**
     * Sets notificationShown before posting, so checkStatusAndRoute will not post it again. The
     * display text and message use the same string, and the given intent is handed to
     * NotificationHelper with it.
     */
    public void showFirmwareNotification(Context context, Intent intent) {
        notificationShown = true;
        String title = context.getString(R.string.app_name_landrover);
        String displayText = context.getString(R.string.txt_fw_noti);
        String message = context.getString(R.string.txt_fw_noti);
        NotificationHelper.showNotification(
                context,
                R.mipmap.ic_launcher,
                R.mipmap.ic_launcher,
                title,
                displayText,
                message,
                intent
        );
    }

    /**
     * Called by DownloadCompleteReceiver. The event is forwarded only when a GalleryFragment is on
     * top; otherwise it is just logged.
     */
    @Override
    public void onComplete(String message) {
        Logger.debugTagged(tag, "download receiver response : " + message, true);
        if (getFragmentStack().getCurrentFragment() instanceof GalleryFragment) {
            ((GalleryFragment) getFragmentStack().getCurrentFragment()).onDownloadComplete();
        }
    }

    /**
     * Stores the flag and its state value in two separate preferences. checkStatusAndRoute resets
     * them to false and 0.
     */
    public void setForcedDisconnection(boolean disconnect, int state) {
        Logger.debugAlways("setForcedDisconnection : " + disconnect + " // " + state);
        prefs.saveValue("forced_disconnection", disconnect);
        prefs.saveValue("forced_disconnection_state", state);
    }

    /**
     * Acts only when the text changes. It hides the Wi-Fi icon and fills the title with spaces,
     * then 10 ms later writes the real title and shows the icon again. Repeating the current title
     * does nothing.
     */
    public void setTitle(final String title) {
        if (!titleView.getText().toString().equals(title)) {
            wifiStatusIcon.setVisibility(View.GONE);
            titleView.setText("                                                                                               ");
            titleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(title);
                    wifiStatusIcon.setVisibility(View.VISIBLE);
                }
            }, 10);
        }
    }

    /**
     * This method writes KEY_CONNECT_FLAG only when connected is true. The icon, the enabled flag,
     * status 1 or 0, and a refresh of home through its onResume are posted to the UI thread.
     */
    public void setConnected(final boolean connected) {
        if (connected) {
            prefs.saveValue("KEY_CONNECT_FLAG", true);
        }
        runOnUiThread(() -> {
            wifiStatusIcon.setImageResource(connected ? R.drawable.common_symbol_green : R.drawable.common_symbol_red);
            getDeviceState().setEnabled(connected);
            getDeviceState().setStatus(connected ? (byte) 1 : (byte) 0);
            if (homeFragment != null) homeFragment.onResume();
        });

    }


    /**
     * Uses INVISIBLE, which keeps the button's space in the layout, unlike the GONE used by
     * updateTitleAndButtons.
     */
    public void setBackButtonVisible(boolean visible) {
        if (backButton != null) backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setToolbarDimmed(boolean dimmed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbarDim.setVisibility(dimmed ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * When AppState is connected, the tab is shown at once. Otherwise settings are fetched first.
     * On success, "open" with an enabled state launches initial setup and then marks the camera
     * disconnected. "diagnostics" marks it disconnected without showing the tab. Any other case,
     * including "open" while still disabled, marks it connected and shows the tab. A failed fetch
     * still shows the tab.
     */
    public void navigateToTag(int tabTag) {
        if (!getDeviceState().isEnabled()) {
            MultiNetworkHelper.create(MainActivity.this).requestNetwork(ConnectivityManager.TYPE_WIFI, null);
            CameraApi cameraApi = CameraApi.getInstance(this);
            cameraApi.fetchSettings(true, new CameraApi.ResultCallback() {
                @Override
                public void onSuccess() {
                    String mode = prefs.getStringDefault("mode");
                    Logger.debugTagged(tag, "check Status : " + mode, true);
                    if ("open".equals(mode) && getDeviceState().isEnabled()) {
                        hideFragments();
                        Intent initialSetupIntent = new Intent(MainActivity.this, InitialSetupActivity.class);
                        startActivityForResult(initialSetupIntent, 100);
                    } else if (!"diagnostics".equals(mode)) {
                        setConnected(true);
                        showFragment(tabTag);
                        return;
                    }
                    markDialogDismissed();
                }

                @Override
                public void onError() {
                    showFragment(tabTag);
                }
            });
        } else {
            showFragment(tabTag);
        }
    }

    /**
     * Switches orientation only when the requested orientation is the opposite fixed one. Other
     * requested orientations, such as unspecified, are left alone while the fullscreen window flag
     * is still added or cleared.
     */
    public void setFullscreenMode(boolean fullscreen) {
        if (fullscreen) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Passes the time value to LoadingActivity as the "time" extra.
     */
    public void openLoading(int time) {
        Intent loadingIntent = new Intent(this, LoadingActivity.class);
        loadingIntent.putExtra("time", time);
        startActivity(loadingIntent);
    }

    /**
     * Index 0 clears back to home. Indexes 1 to 3 pop pending entries and push unless that tab is
     * already current; live is a new fragment each time, while recording and settings reuse their
     * instances. Index 4 shows the software fragment, and index 5 always shows a new
     * GalleryFragment. Other indexes do nothing. For example, going from settings (tag 3) to live
     * (1) pushes a new UdpLiveFragment, and the listener then sets the tag to 1.
     */
    public void showFragment(int index) {
        Logger.debugTagged(tag, "current tag : " + currentTag + " // " + index, true);
        switch (index) {
            case 0:
                if (currentTag != 0) {
                    hideFragments();
                }
                break;
            case 1:
                if (currentTag != 1) {
                    fragmentStack.popPendingBackStack();
                    fragmentStack.pushFragment(new UdpLiveFragment(), 0, 0);
                }
                break;
            case 2:
                if (currentTag != 2) {
                    fragmentStack.popPendingBackStack();
                    fragmentStack.pushFragment(recordingFragment, 0, 0);
                }
                break;
            case 3:
                if (currentTag != 3) {
                    fragmentStack.popPendingBackStack();

                    fragmentStack.pushFragment(settingFragment, 0, 0);
                }
                break;
            case 4:
                if (currentTag != 4) {
                    fragmentStack.showFragment(softwareFragment);
                }
                break;
            case 5:
                Fragment fragment = new GalleryFragment();
                Bundle bundle = new Bundle();
                // FILE_TYPE_BB carries the current connected state; event is always true.
                bundle.putBoolean("FILE_TYPE_BB", getDeviceState().isEnabled());
                bundle.putBoolean("event", true);
                fragment.setArguments(bundle);
                fragmentStack.showFragment(fragment);
                break;
        }
    }

    /**
     * Only request 100, which InitialSetupActivity uses, is handled. Result 1090 exits the app,
     * RESULT_OK marks the camera disconnected, and any other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("activity result : " + requestCode + " // " + resultCode, true);
        if (requestCode == 100) {
            if (resultCode == 1090) {
                exitApp();
            } else if (resultCode == Activity.RESULT_OK) {
                markDialogDismissed();
            }
        }
    }

    /**
     * Order matters. In landscape, Back only leaves fullscreen. On home, two presses within 2000
     * ms exit: presses at 0 and 1500 exit, while 0 and 2500 show the toast again. The time is
     * stored after every home press. A downloading gallery cancels the download instead of
     * leaving, and anything else pops or exits.
     */
    @Override
    public void onBackPressed() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setFullscreenMode(false);
        } else if (getFragmentStack().getCurrentFragment() instanceof HomeFragment) {
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                exitApp();
            } else
                Toast.makeText(getBaseContext(), "Press once again to exit!",
                        Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else if (getFragmentStack().getCurrentFragment() instanceof GalleryFragment &&
                ((GalleryFragment) getFragmentStack().getCurrentFragment()).isDownloading()) {
            ((GalleryFragment) getFragmentStack().getCurrentFragment()).cancelDownload();
        } else {
            popFragmentOrExit();
        }
    }

    /**
     * The back button is routed through onBackPressed. The five tab buttons map to indexes 0 to 4
     * for navigateToTag. Any other id, including the Wi-Fi status icon that is also registered
     * here, is ignored.
     */
    @Override
    public void onClick(View view) {
        int tabTag = 0;
        switch (view.getId()) {
            case R.id.btn_title_back:
                onBackPressed();
                return;
            case R.id.btn_home:
                tabTag = 0;
                break;
            case R.id.btn_live:
                tabTag = 1;
                break;
            case R.id.btn_recording:
                tabTag = 2;
                break;
            case R.id.btn_setting:
                tabTag = 3;
                break;
            case R.id.btn_software:
                tabTag = 4;
                break;
            default:
                return;
        }

        navigateToTag(tabTag);
    }

    /**
     * Hides the toolbar in landscape and shows it in portrait; other orientation values leave it
     * unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debugTagged(tag, "config : " + newConfig.toString(), true);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setVisibility(View.GONE);
            applyToolbarState(false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbar.setVisibility(View.VISIBLE);
            applyToolbarState(true);
        }
    }

    /**
     * The first getDeviceState call runs before any view is bound, so its icon refresh does
     * nothing. Views must be bound before initFragments, because the home title goes through
     * setTitle, which uses titleView and wifiStatusIcon.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debugTagged(tag, getDeviceState().getStatus() + " status ", true);
        setContentView(R.layout.activity_main);
        dialog = new CustomDialog(this);
        toolbarDim = findViewById(R.id.toolbar_dim);
        titleView = findViewById(R.id.title);
        logoButton = findViewById(R.id.ic_logo);
        backButton = findViewById(R.id.btn_title_back);
        backButton.setVisibility(View.INVISIBLE);
        wifiStatusIcon = findViewById(R.id.iv_wifi_status);
        infoIcon = findViewById(R.id.iv_info);
        toolbar = findViewById(R.id.toolbar);
        TitleBar titleBar = new TitleBar(toolbar, R.id.toolbar);
        backButton.setOnClickListener(this);
        wifiStatusIcon.setOnClickListener(this);
        infoIcon.setOnClickListener(infoClickListener);
        visible = true;
        titleBar.showLogo();

        initFragments();
        initServices();
        initExtra();
    }

    /**
     * Resets AppState enabled and state so a later instance starts disconnected, and cancels any
     * reconnect task. Receivers are already unregistered in onStop.
     */
    @Override
    protected void onDestroy() {
        Logger.debugTagged(tag, "onDestroy", true);
        super.onDestroy();
        getDeviceState().setEnabled(false);
        getDeviceState().setState((byte) 0);
        cancelConnectTaskWrapper();
    }

    /**
     * Clearing visible here suppresses the firmware warning after a reconnect completes while the
     * activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }


    /**
     * Requests the Wi-Fi network and shows the reconnect dialog if the camera is disconnected
     * while Wi-Fi is on. It then fetches settings. On success it stores the AP SSID: if still
     * disconnected it runs checkWifiSsid, and if connected with mode "open" or "diagnostics" it
     * marks the camera disconnected. On failure it routes through checkStatusAndRoute. The shared
     * dialog is dismissed in both callbacks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.error("onResume!", true);
        MultiNetworkHelper.create(this).requestNetwork(ConnectivityManager.TYPE_WIFI, null);

        if (!AppState.getInstance().isEnabled()) {
            if (wifiManager.isWifiEnabled()) {
                showReconnectDialog();
            }
        }

        CameraApi cameraApi = CameraApi.getInstance(this);
        cameraApi.fetchSettings(true, new CameraApi.ResultCallback() {
            @Override
            public void onSuccess() {
                ssid = prefs.getStringDefault("wifi_ap_ssid");
                if (!AppState.getInstance().isEnabled()) {
                    checkWifiSsid();
                } else {
                    String mode = prefs.getStringDefault("mode");
                    if (("open".equals(mode) && getDeviceState().isEnabled()) || ("diagnostics".equals(mode))) {
                        markDialogDismissed();
                    }
                }
                if (dialog != null) dialog.dismiss();
            }

            @Override
            public void onError() {
                checkStatusAndRoute();
                if (dialog != null) dialog.dismiss();
            }
        });
    }

    /**
     * Sets visible and leaves fullscreen, then registers the three receivers that onStop removes.
     * Resuming the navigator re-enables hideFragments, which works only while the navigator is
     * resumed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.debugTagged(tag, "onStart", true);
        visible = true;
        setFullscreenMode(false);
        MultiNetworkHelper.create(this).requestNetwork(ConnectivityManager.TYPE_WIFI, null);
        registerWifiReceiver();
        registerDownloadReceiver();
        registerUsbReceiver();
        if (fragmentStack != null) {
            fragmentStack.resume();
        }
    }

    /**
     * Pauses the navigator first, so hideFragments does nothing while the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (fragmentStack != null) {
            fragmentStack.pause();
        }
        Logger.errorTagged(tag, "onStop!", true);

        // Each unregister has its own try block, so a receiver that was never registered
        // (IllegalArgumentException) does not stop the others from being removed.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException e) {
            Logger.errorTagged(tag, "ActionReceiver IllegalArgumentException e : " + e.toString(), true);
        } catch (Exception e) {
            Logger.errorTagged(tag, "Exception e : " + e.toString(), true);
        }

        try {
            unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            Logger.errorTagged(tag, "UsbStatusReceiver IllegalArgumentException e : " + e.toString(), true);
        } catch (Exception e) {
            Logger.errorTagged(tag, "Exception e : " + e.toString(), true);
        }

        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
            Logger.errorTagged(tag, "DownloadBroadcastReceiver IllegalArgumentException e : " + e.toString(), true);
        } catch (Exception e) {
            Logger.errorTagged(tag, "Exception e : " + e.toString(), true);
        }

        visible = false;
        if (getDeviceState().getStatus() == 0) {
            Logger.debug("App will init again when start", true);
        }


    }

    /**
     * "open" with a connected state launches initial setup with request 100 and then falls through
     * to the reset at the end. Any mode other than "diagnostics" returns early: if connected,
     * after syncing the language and sending the time; if disconnected, after posting the firmware
     * notification once when an update applies. "diagnostics" ends by marking the camera
     * disconnected and clearing the forced-disconnection preferences.
     */
    public void checkStatusAndRoute() {
        String mode = prefs.getStringDefault("mode");
        Logger.debugTagged(tag, "check Status : " + mode, true);
        if ("open".equals(mode) && getDeviceState().isEnabled()) {
            hideFragments();
            Intent initialSetupIntent = new Intent(this, InitialSetupActivity.class);
            startActivityForResult(initialSetupIntent, 100);
        } else if (!"diagnostics".equals(mode)) {
            if (getDeviceState().isEnabled()) {
                syncLanguage();
                logCurrentTime();
            } else {
                Logger.debugAlways("misShowNoti : " + notificationShown + " ::::: " + ViewUtils.checkFirmwareUpdate(prefs));
                if (!notificationShown && ViewUtils.checkFirmwareUpdate(prefs)) {
                    showFirmwareNotification(MainActivity.this, new Intent(MainActivity.this, MainActivity.class));
                }
            }
            return;
        }
        markDialogDismissed();
        setForcedDisconnection(false, 0);
    }

    public FragmentNavigator getFragmentStack() {
        return fragmentStack;
    }


    /**
     * Runs only while the navigator is resumed (between onStart and onStop). It pops pending
     * entries, then clears the back stack, leaving the home root.
     */
    public void hideFragments() {
        if (fragmentStack != null && fragmentStack.isResumed()) {
            fragmentStack.popPendingBackStack();
            fragmentStack.clearBackStack();
        }
    }


    /**
     * The isMainActivity extra is set to true when TutorialActivity is opened from here.
     */
    public void openTutorial() {
        Intent tutorialActivity = new Intent(this, TutorialActivity.class);
        tutorialActivity.putExtra("isMainActivity", true);
        startActivity(tutorialActivity);
    }

    /**
     * True whenever AppState status is 0. That includes after exitApp and any time the camera is
     * marked disconnected, not only on first launch.
     */
    public boolean isFirstRun() {
        return getDeviceState().getStatus() == 0;
    }
}
