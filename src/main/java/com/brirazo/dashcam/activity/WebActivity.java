/*
 * Shows a titled HTML page taken from the "title" and "content" extras, and can open further
 * copies of itself for the license text. onCreate fills the title, sets the Wi-Fi icon from
 * AppState and calls setupWebView, which styles and loads the content and routes tapped links.
 * onResume registers a Wi-Fi state receiver and a USB state receiver once each. onDestroy
 * unregisters whichever exist, so both stay active while the activity is paused.
 */
package com.brirazo.dashcam.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.receiver.NoopReceiver;
import com.brirazo.dashcam.receiver.WifiStateReceiver;
import com.brirazo.dashcam.state.AppState;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.LegalDocumentLoader;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.EulaWebView;
import com.brirazo.dashcam.view.FontTightTextView;

import java.util.Locale;

/** An activity which shows web view.
 * It displays the HTML content passed in the intent extras and closes itself
 * when the Wi-Fi connection is lost.
 *
 */
public class WebActivity extends BaseActivity {

    private EulaWebView webView;

    /**
     * Both are taken from the intent in onCreate; setupWebView overwrites content with its
     * stripped form, which shareContent then sends.
     */
    private String title;
    private String content;

    /**
     * Created lazily by the register methods; a non-null value also marks the receiver as
     * registered, which onResume and onDestroy rely on.
     */
    private NoopReceiver usbReceiver;
    private WifiStateReceiver wifiReceiver;

    /**
     * Blocks handling of another link for 500 ms after the last one.
     */
    boolean licenseOpen = false;
    /**
     * Starts another WebActivity on top of this one; each copy registers its own receivers.
     */
    private void openWebPage(String title, String content){

        Intent intent = new Intent(this, WebActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("content", content);

        startActivity(intent);
    }
    private String loadLocalizedText(String loc){


        return new LegalDocumentLoader(this).loadDocument(2, loc);
    }
    private void setupWebView() {

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(false);

        String css =  "<style type=\"text/css\">\n" +
                "@font-face {\n" +
                "font-family: landroverFont;\n" +
                " src: url(\"file:///android_asset/fonts/ARIAL.TTF\")\n" +
                " }" +
                "body {\n" +
                " font-family: landroverFont; color: #0c121c;\n" +
                "}\n" +
                "</style>";

        // Removing the "font-family:" names makes the page's own font declarations drop out, so
        // the injected body font applies.
        content = content.replaceAll("font-family:", "");
        webView.loadDataWithBaseURL("","" + css + content, "text/html", "utf-8", null);


        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if(licenseOpen){

                    return true;
                }

                String key = request.getUrl().getHost();
                String url = request.getUrl().toString();

                Logger.debugAlways("key : " + key);
                Logger.debugAlways("url : " + url);

                String language = Locale.getDefault().getLanguage();

                if(!TextUtils.isEmpty(key) || url.startsWith("mailto:")){

                    if("license".equals(key)){
                        licenseOpen = true;
                        openWebPage(getString(R.string.title_license), loadLocalizedText(language));
                    }else{

                        Intent myIntent;
                        if(url.startsWith("mailto:")){
                            myIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            startActivity(myIntent);
                        } else if(url.startsWith("http://") || url.startsWith("https://")){
                            myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(myIntent);
                        }
                    }

                    // The guard is cleared 500 ms after any handled link.
                    webView.postDelayed(() -> licenseOpen = false, 500);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        // Here reaching the bottom is only logged; nothing on this screen waits for it.
        webView.setScrollBottomListener(new EulaWebView.OnScrollBottomListener() {
            @Override
            public void onScrolledToBottom(View view) {

                Logger.error("bottom rearched of webview scroll", true);
            }
        }, 50);
    }
    /**
     * Reuses an existing receiver, but attaches a fresh listener before registering for Wi-Fi
     * network state changes.
     */
    private void registerWifiReceiver() {

        if (wifiReceiver == null) {

            wifiReceiver = new WifiStateReceiver();
        }

        wifiReceiver.setListener(new WifiStateReceiver.WifiStateListener() {

            @Override
            public void onConnected() {

                Logger.error("onCheckWifiStatus", true);
            }

            @Override
            public void onConnectedIdle() {

                Logger.error("onCheckSsid", true);
            }

            // This callback and onDisconnected close the page only while AppState is enabled.
            // After SplashActivity disables AppState on a failed camera fetch, the page stays open
            // on these events.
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

        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }
    /**
     * Listens for the USB state broadcast by its action string; events go to a WebCallback built
     * with this activity.
     */
    private void registerUsbReceiver(){

        if(usbReceiver == null){

            usbReceiver = new NoopReceiver();
        }

        usbReceiver.setListener(new WebCallback(this));

        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }
    /**
     * The chooser sends the title as subject and the HTML content as plain text, under the app
     * name as chooser title.
     */
    private void shareContent() {


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(sendIntent, getText(R.string.app_name_landrover)));

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        findViewById(R.id.root_view);

        webView = findViewById(R.id.web_view);

        Intent intent = getIntent();

        // Without an intent, title and content keep their null defaults.
        if(intent != null){

            title = intent.getStringExtra("title");
            content = intent.getStringExtra("content");
        }

        FontTightTextView titleView = findViewById(R.id.title);

        titleView.setText(title);

        findViewById(R.id.btn_title_back).setOnClickListener(new DebouncedClickListener(300) {
            @Override
            public void onDebouncedClick(View view) {
                finish();
            }
        });
        findViewById(R.id.iv_info).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_info).setOnClickListener(new DebouncedClickListener(300) {
            @Override
            public void onDebouncedClick(View view) {
                shareContent();
            }
        });
        ImageView wifiStatusIcon = findViewById(R.id.iv_wifi_status);
        // A status of 1 selects the green icon and any other status shows red. The icon is set
        // once here and is not updated by the Wi-Fi receiver.
        boolean connected = (AppState.getInstance().getStatus() == 1);
        wifiStatusIcon.setImageResource(connected  ?  R.drawable.common_symbol_green: R.drawable.common_symbol_red);


        setupWebView();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }

        if(usbReceiver != null){

            unregisterReceiver(usbReceiver);
        }

    }

    /**
     * The null checks keep repeated resumes from registering a receiver twice. Nothing in this
     * class unregisters them before onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(wifiReceiver == null) {

            registerWifiReceiver();
        }

        if(usbReceiver == null){

            registerUsbReceiver();
        }

    }
}
