/*
 * Shows a tutorial overlay that closes when any of its areas, or the background, is tapped. If the
 * don't-show checkbox is ticked at that moment, OVERLAY_TUTORIAL is saved as false in
 * INFO_PREFERENCES. When opened with the splash extra it also shows the don't-show button and, on
 * closing, opens TutorialActivity or MainActivity depending on KEY_CONNECT_FLAG. The Wi-Fi and USB
 * receivers are registered in onResume and unregistered in onDestroy.
 */
package com.brirazo.dashcam.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.prefs.SharedPrefs;
import com.brirazo.dashcam.receiver.NoopReceiver;
import com.brirazo.dashcam.receiver.WifiStateReceiver;
import com.brirazo.dashcam.receiver.WifiStateReceiver.WifiStateListener;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.Logger;

public class OverlayTutorialActivity extends BaseActivity implements View.OnClickListener {

    private View rootView;
    private View recordingsView;
    private View liveView;
    private View menuView;
    private View gshockView;

    private SharedPrefs infoPrefs;
    private AppCompatCheckBox dontShowCheckBox;

    private View dontShowButton;
    private boolean fromSplash = false;
    private WifiStateReceiver wifiReceiver;
    private NoopReceiver usbReceiver;
    private SettingPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_tutorial);

        prefs = new SettingPreferences(this);
        infoPrefs = new SharedPrefs(this, "INFO_PREFERENCES");

        Intent args = getIntent();
        if (args != null) {
            // Without an intent or the splash extra, fromSplash stays false: the don't-show button
            // is hidden and closing the screen opens no other activity.
            fromSplash = args.getBooleanExtra("splash", false);
        }

        dontShowButton = findViewById(R.id.btn_dont_show_again);
        dontShowButton.setOnClickListener(this);
        dontShowButton.setVisibility(fromSplash ? View.VISIBLE : View.GONE);
        dontShowCheckBox = findViewById(R.id.chk_dont_show_again);

        rootView = findViewById(R.id.root_view);
        rootView.setOnClickListener(this);

        gshockView = findViewById(R.id.view_gshock_event);
        gshockView.setOnClickListener(this);

        liveView = findViewById(R.id.view_live);
        liveView.setOnClickListener(this);

        recordingsView = findViewById(R.id.view_recordings);
        recordingsView.setOnClickListener(this);

        menuView = findViewById(R.id.view_menu);
        menuView.setOnClickListener(this);
    }

    /**
     * Back presses are consumed and ignored, so the overlay closes only through a tap or a Wi-Fi
     * event.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks mean each receiver is registered only on the first resume, since these
        // fields are never cleared.
        if (wifiReceiver == null) {
            registerWifiReceiver();
        }
        if (usbReceiver == null) {
            registerUsbReceiver();
        }

    }

    private void finishWithNavigation() {
        if (fromSplash) {
            // KEY_CONNECT_FLAG is the value InitialSetupActivity stores after a successful setup;
            // while it is false the user is sent to TutorialActivity instead of MainActivity.
            boolean connected = prefs.getBoolean("KEY_CONNECT_FLAG", false);
            Intent nextIntent;
            if (!connected) {
                Logger.debug("!isDisableTutorial", true);
                nextIntent = new Intent(this, TutorialActivity.class);
            } else {
                nextIntent = new Intent(this, MainActivity.class);
            }
            startActivity(nextIntent);
        }
        finish();
    }

    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        wifiReceiver.setListener(new WifiStateListener() {
            @Override
            public void onConnectedIdle() {
                Logger.error("onCheckSsid", true);
            }

            @Override
            public void onConnected() {
                Logger.error("onCheckWifiStatus", true);
            }

            @Override
            public void onReady() {
                Logger.error("onNetworkOff", true);
                // A lost or idle network closes the overlay only while AppState reports enabled;
                // otherwise the event is just logged.
                if (AppState.getInstance().isEnabled()) {
                    OverlayTutorialActivity.this.finish();
                }
            }

            @Override
            public void onDisconnected() {
                Logger.error("onNotConnected", true);
                if (AppState.getInstance().isEnabled()) {
                    OverlayTutorialActivity.this.finish();
                }
            }
        });

        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void registerUsbReceiver() {
        if (usbReceiver == null) {
            usbReceiver = new NoopReceiver();
        }
        usbReceiver.setListener(new OverlayTutorialCallback(this));

        // Listens for the USB state broadcast and passes events to OverlayTutorialCallback, which
        // is bound to this activity.
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.root_view:
            case R.id.view_gshock_event:
            case R.id.view_live:
            case R.id.view_recordings:
            case R.id.view_menu:
                // The preference is written only when the box is checked; an unchecked box leaves
                // any earlier value unchanged.
                if (dontShowCheckBox.isChecked()) {
                    infoPrefs.saveValue("OVERLAY_TUTORIAL", false);
                }
                finishWithNavigation();
                finish();
                break;
            // This button only toggles the checkbox and leaves the overlay open, so the choice
            // takes effect on the next tap that closes it.
            case R.id.btn_dont_show_again:
                dontShowCheckBox.setChecked(!dontShowCheckBox.isChecked());
                break;
        }
    }
}
