/*
 * Presents an information menu with a tutorial button and entries for terms of use, privacy and
 * license texts. Tapping one of the three text entries loads the matching document for the device
 * language and opens it in WebActivity, with the entry's label as the title. On resume the screen
 * registers a network-state receiver and a USB-state receiver, and onDestroy unregisters them. The
 * network receiver closes the screen when it reports the ready or disconnected state while
 * AppState is enabled. The title bar shows a back button and a wifi status icon taken from
 * AppState, and hides the info icon.
 */
package com.brirazo.dashcam.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.receiver.NoopReceiver;
import com.brirazo.dashcam.receiver.WifiStateReceiver;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.LegalDocumentLoader;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.TextItem;

import java.util.Locale;

public class InformationActivity extends BaseActivity implements TextItem.OnItemClickListener {

    /**
     * The text items keep their displayed labels, and onItemClick reads them back as page titles.
     */
    private TextItem termsOfUseItem;
    private TextItem privacyItem;
    private TextItem licenceItem;
    private ButtonItem tutorialItem;

    /**
     * Both receivers stay null until onResume registers them, and onDestroy unregisters only the
     * non-null ones, so each is registered at most once per activity instance.
     */
    private WifiStateReceiver wifiReceiver;
    private NoopReceiver usbReceiver;
    private View rootView;

    // ================ Text loader ================
    private String getTermsText(String language) {
        return new LegalDocumentLoader(this).loadDocument(0, language);
    }

    private String getPrivacyText(String language) {
        return new LegalDocumentLoader(this).loadDocument(1, language);
    }

    private String getLicenseText(String language) {
        return new LegalDocumentLoader(this).loadDocument(2, language);
    }

    /**
     * The label and document text travel as the "title" and "content" extras of the intent.
     */
    private void openContentPage(String title, String content) {
        Intent webIntent = new Intent(this, WebActivity.class);
        webIntent.putExtra("title", title);
        webIntent.putExtra("content", content);
        startActivity(webIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        rootView = findViewById(R.id.root_view);
        // The back button finishes through onDebouncedClick of a DebouncedClickListener built with
        // 300L, not through a plain click handler.
        findViewById(R.id.btn_title_back).setOnClickListener(new DebouncedClickListener(300L) {
            @Override
            public void onDebouncedClick(View v) {
                finish();
            }
        });
        findViewById(R.id.iv_info).setVisibility(View.INVISIBLE);
        ImageView ivWifiStatus = findViewById(R.id.iv_wifi_status);
        // The icon reflects AppState only at creation: it is green when getStatus() is 1 and red
        // for any other value, and nothing in this class updates it later.
        ivWifiStatus.setImageResource(AppState.getInstance().getStatus() == 1 ?
                R.drawable.common_symbol_green : R.drawable.common_symbol_red);

        setupMenuItems();
    }

    private void setupMenuItems() {
        // The menu items look up their views under rootView, so rootView must already be set, as
        // onCreate does before calling this.
        tutorialItem = new ButtonItem(rootView, R.id.btn_tutorial);
        tutorialItem.setText(getString(R.string.button_tutorial));
        tutorialItem.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {
                Intent intent = new Intent(InformationActivity.this, OverlayTutorialActivity.class);
                startActivity(intent);
            }
        });
        // Passing this as the listener routes all three taps to onItemClick, keyed by view id.
        termsOfUseItem = new TextItem(rootView, R.id.btn_terms_of_use, getString(R.string.title_terms_of_use), this);
        privacyItem = new TextItem(rootView, R.id.btn_privacy, getString(R.string.title_privacy), this);
        licenceItem = new TextItem(rootView, R.id.btn_licence, getString(R.string.title_license), this);
    }

    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        // Only onReady and onDisconnected act, closing the screen when AppState reports enabled;
        // the two connected callbacks only log.
        wifiReceiver.setListener(new WifiStateReceiver.WifiStateListener() {
            @Override
            public void onConnected() {
                Logger.error("onCheckWifiStatus", true);
                // DO NOTHING
            }

            @Override
            public void onConnectedIdle() {
                Logger.error("onCheckSsid", true);
                // DO NOTHING
            }

            @Override
            public void onReady() {
                Logger.error("onNetworkOff", true);
                if (AppState.getInstance().isEnabled()) {
                    finish();
                }
            }

            @Override
            public void onDisconnected() {
                Logger.error("onNotConnected", true);
                if (AppState.getInstance().isEnabled()) {
                    finish();
                }
            }
        });

        // The receiver is registered for WifiManager network-state-change broadcasts only.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void registerUsbReceiver() {
        if (usbReceiver == null) {
            usbReceiver = new NoopReceiver();
        }
        // USB state broadcasts go to an InformationUsbListener that is given this activity.
        usbReceiver.setListener(new InformationUsbListener(this));
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the null checks.
        if (wifiReceiver != null) unregisterReceiver(wifiReceiver);
        if (usbReceiver != null) unregisterReceiver(usbReceiver);
    }

    @Override
    public void onItemClick(int id) {
        // The language code comes from the default locale, e.g. "en" for en_US, and is passed to
        // the loader unchanged.
        String lang = Locale.getDefault().getLanguage();
        String title = "";
        String content = "";
        switch (id) {
            case R.id.btn_terms_of_use:
                title = termsOfUseItem.getText();
                content = getTermsText(lang);
                break;
            case R.id.btn_privacy:
                title = privacyItem.getText();
                content = getPrivacyText(lang);
                break;
            case R.id.btn_licence:
                title = licenceItem.getText();
                content = getLicenseText(lang);
                break;
            // Any other id returns without opening a page.
            default:
                return;
        }

        openContentPage(title, content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because of the null checks, registration happens on the first resume only, and later
        // resumes keep the existing registration.
        if (wifiReceiver == null) {
            registerWifiReceiver();
        }
        if (usbReceiver == null) {
            registerUsbReceiver();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
