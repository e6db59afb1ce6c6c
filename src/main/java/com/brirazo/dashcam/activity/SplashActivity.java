/*
 * Runs the launch sequence and then hands off to one screen. The sequence is storage permissions,
 * a media copy, an 800 ms delay, network setup and a camera settings fetch. Control passes from
 * checkPermissions to initialize, startDelayedCheck, checkWifiStatus, verifyDeviceConnection and
 * finally goActivity. onRequestPermissionsResult and onActivityResult resume the chain after the
 * permission dialog or the setup screen. Flags read from INFO_PREFERENCES decide where goActivity
 * goes. A cellular network callback is tracked by networkRequested and released through
 * unregisterNetwork.
 */
package com.brirazo.dashcam.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.network.MultiNetworkHelper;
import com.brirazo.dashcam.prefs.SettingPreferences;
import com.brirazo.dashcam.prefs.SharedPrefs;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.CameraApi;
import com.brirazo.dashcam.util.LegalDocumentLoader;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.MediaFileManager;
import com.brirazo.dashcam.view.LoadingSpinner;

import java.util.Locale;

public class SplashActivity extends BaseActivity {

    private final String tag = SplashActivity.class.getSimpleName();
    private LoadingSpinner loadingSpinner;
    private WifiManager wifiManager;
    private String touText;
    /**
     * The three pending flags default to true, matching the defaults loadPreferences uses for
     * absent keys, so a fresh install starts with every step pending.
     */
    private boolean termsPending = true;
    private boolean infoPending = true;
    private boolean overlayTutorialPending = true;
    private SettingPreferences settings;
    /**
     * True while networkCallback is registered; unregisterNetwork checks and clears it, so it does
     * not unregister the callback twice.
     */
    private boolean networkRequested = false;
    private boolean networkAvailable;
    ConnectivityManager connectivityManager;

    /**
     * Goes straight to initialize on Android 10 and later, or when read access is already granted.
     * Otherwise it asks for read and write together under request code 235, which
     * onRequestPermissionsResult handles.
     */
    private void checkPermissions() {
        // Storage permissions are only requested below Android 10
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            initialize();
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initialize();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 235);
        }
    }

    /**
     * goActivity routes on these flags, so they are reloaded here just before the delayed check
     * that eventually reaches it.
     */
    private void loadPreferences() {
        SharedPrefs preferences = new SharedPrefs(this, "INFO_PREFERENCES");
        termsPending = preferences.getBoolean("ACCEPTANCE", true);
        infoPending = preferences.getBoolean("INFO_ACCEPTANCE", true);
        overlayTutorialPending = preferences.getBoolean("OVERLAY_TUTORIAL", true);
    }

    /**
     * Releases any registered cellular callback first, including the one startDelayedCheck
     * registers just before calling here. With Wi-Fi on and a positive link speed, the camera is
     * contacted only after MultiNetworkHelper's Wi-Fi request reports connected. In every other
     * case verifyDeviceConnection runs at once.
     */
    private void checkWifiStatus() {
        unregisterNetwork();
        Logger.debugTagged(tag, "checkWifiStatus :", true);
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        int linkSpeed;
        boolean isWifiOn = wifiManager != null && wifiManager.isWifiEnabled();
        Logger.debugTagged(tag, "isWifiOn : " + isWifiOn, true);
        if (isWifiOn) {
            linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
            Logger.debugTagged(tag, "linkSpeed : " + linkSpeed, true);
            // WifiInfo reports -1 when no link speed is known, so 0 or below skips the Wi-Fi
            // request.
            if(linkSpeed > 0) {
                MultiNetworkHelper.create(this).requestNetwork(ConnectivityManager.TYPE_WIFI, () -> {

                    Logger.debugTagged(tag, "onConnected : ", true);

                    verifyDeviceConnection();
                });
            } else{
                verifyDeviceConnection();
            }
        } else {

            verifyDeviceConnection();
        }
    }
    /**
     * Starts the next screen and finishes the splash, so Back does not return here. Example on
     * first install, with every flag true: infoPending wins and InfoActivity receives the terms
     * text. With info, terms and the overlay tutorial done, KEY_CONNECT_FLAG false opens
     * TutorialActivity and true opens MainActivity.
     */
    private void goActivity() {

        Logger.debugTagged(tag, "goActivity : ", true);

        String loc = Locale.getDefault().getLanguage();
        Intent intent = null;

        if( infoPending) {
            touText = new LegalDocumentLoader(this).loadDocument(0, loc);
            intent = new Intent(this, InfoActivity.class);
            intent.putExtra("tou",touText);

        } else{

            if(!termsPending) {

                if (overlayTutorialPending) {
                    intent = new Intent(this, OverlayTutorialActivity.class);
                    intent.putExtra("splash", true);
                } else {
                    // KEY_CONNECT_FLAG lives in SettingPreferences, a separate store from
                    // INFO_PREFERENCES.
                    boolean isConnected = settings.getBoolean("KEY_CONNECT_FLAG", false);

                    if (!isConnected) {
                        Logger.debug("!isDisableTutorial", true);

                        intent = new Intent(this, TutorialActivity.class);
                    } else {
                        intent = new Intent(this, MainActivity.class);
                    }
                }
            } else{
                // TermsOfUseActivity reads the text under the same "tou" key in its onCreate.
                touText = new LegalDocumentLoader(this).loadDocument(0, loc);
                intent = new Intent(this, TermsOfUseActivity.class);
                intent.putExtra("tou",touText);
            }
        }

        startActivity(intent);
        finish();
    }
    /**
     * Posting on the spinner runs the network steps on the main thread after 800 ms.
     */
    private void startDelayedCheck() {

        loadPreferences();

        loadingSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestNetwork();
                checkWifiStatus();
            }
        }, 800);
    }


    /**
     * startDelayedCheck is reached only through the media copy's completion callback.
     */
    private void initialize() {
        new MediaFileManager().startMediaCopy(this, () -> startDelayedCheck());
    }
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        loadingSpinner = findViewById(R.id.loading_spinner);
        loadingSpinner.setVisibility(View.VISIBLE);

        // Created before checkPermissions starts the chain that ends with goActivity reading it.
        settings = new SettingPreferences(this);

        checkPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cellular callback so it does not stay registered after the activity is
        // gone.
        unregisterNetwork();
        Logger.debug("onDestroy", true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("onPause", true);

    }

    /**
     * Request code 235 needs both read and write granted. The length check covers a result with
     * fewer than two entries, such as the empty array of an interrupted request. A denial shows a
     * toast and finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 235: {
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    initialize();
                } else {
                    Toast.makeText(this, "Please allow the requested permission in order to use this app.", Toast.LENGTH_SHORT).show();

                    finish();
                }
                break;
            }
            case 236: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initialize();
                } else {
                    Toast.makeText(this, "Please allow the requested permission in order to use this app.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("onResume", true);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    private void unregisterNetwork(){
        if(connectivityManager != null && networkRequested) {
            networkRequested = false;
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }
    /**
     * Asks for a cellular network with internet capability, delivered to networkCallback. Each
     * call registers the same callback object and sets networkRequested, so unregisterNetwork can
     * release it.
     */
    private void requestNetwork(){
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        }

        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();

        connectivityManager.requestNetwork(request, networkCallback);
        networkRequested = true;
    }

    /**
     * Fetches settings from the camera. On success, mode "open" opens InitialSetupActivity for
     * request code 100 and waits for onActivityResult, and any other mode routes at once. On error
     * AppState is disabled before routing; WebActivity checks that flag before closing on Wi-Fi
     * events.
     */
    private void verifyDeviceConnection() {

        CameraApi.getInstance(this).fetchSettings(true, new CameraApi.ResultCallback(){

            @Override
            public void onSuccess() {

                Logger.debugTagged(tag, "onSuccess!", true);
                SettingPreferences settings = new SettingPreferences(SplashActivity.this);
                String mode = settings.getStringDefault("mode");
                if("open".equals(mode)) {
                    Intent intent = new Intent(SplashActivity.this, InitialSetupActivity.class);
                    startActivityForResult(intent, 100);
                } else{
                    goActivity();
                }
            }

            @Override
            public void onError() {
                Logger.debugTagged(tag, "onError!", true);
                AppState.getInstance().setEnabled(false);
                goActivity();
            }
        });
    }

    /**
     * Result code 1090 from the setup screen ends the splash without routing; any other result,
     * including a plain cancel, continues to goActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case 100: {

                switch (resultCode) {
                    case 1090: {

                        finish();
                        break;
                    }

                    default: {

                        goActivity();

                        break;
                    }
                }

                break;
            }

            default: {

                super.onActivityResult(requestCode, resultCode, data);

                break;
            }
        }
    }
    /**
     * Binds the whole process to the cellular network once it is available, so the app's later
     * sockets use it by default. Before Android 6.0 the static setProcessDefaultNetwork does the
     * same.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

                networkAvailable = true;

                Logger.debug("onAvailable", true);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ConnectivityManager.setProcessDefaultNetwork(network);
            } else  connectivityManager.bindProcessToNetwork(network);
        }
    };
}
