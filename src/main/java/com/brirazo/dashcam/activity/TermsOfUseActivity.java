/*
 * Shows the terms-of-use HTML passed in the "tou" extra and records the user's answer. onCreate
 * reads the extras, setupViews wires Accept and Reject, and loadWebContent renders the text. Both
 * buttons stay disabled until the web view reports a scroll to the bottom, unless the text is
 * empty. Accept clears the ACCEPTANCE flag in INFO_PREFERENCES, which SplashActivity reads as
 * termsPending, and returns RESULT_OK. Taps on links in the page are intercepted and sent to other
 * screens or apps instead of loading inside the view.
 */
package com.brirazo.dashcam.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.prefs.SharedPrefs;
import com.brirazo.dashcam.util.LegalDocumentLoader;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.EulaWebView;
import com.brirazo.dashcam.view.FontTextView;

import java.util.Locale;

public class TermsOfUseActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout leftButton, rightButton;
    /**
     * Read from the isMainActivity extra; when true, Accept returns a result without starting a
     * tutorial.
     */
    private boolean fromMainActivity;
    private String touText;

    private SharedPrefs preferences;
    private EulaWebView webView;
    /**
     * Set while a link is handled and cleared 500 ms later, so taps within that window are
     * ignored.
     */
    boolean licenseOpen = false;
    /**
     * WebActivity reads the same "title" and "content" keys.
     */
    private void openWebPage(String title, String content){

        Intent intent = new Intent(this, WebActivity.class);

        intent.putExtra("title", title);
        intent.putExtra("content", content);

        startActivity(intent);
    }
    private void setButtonsEnabled(boolean enabled){

        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }
    /**
     * Loads document 2 for the given language code, shown when the license link is tapped.
     */
    private String loadLocalizedText(String loc){


        return new LegalDocumentLoader(this).loadDocument(2, loc);
    }
    /**
     * Reject uses this to report a cancelled result and close.
     */
    private void cancelAndFinish(){

        setResult(RESULT_CANCELED);

        finish();
    }

    private void setupViews(){

        TextView title = findViewById(R.id.title_bar).findViewById(R.id.title);
        findViewById(R.id.iv_wifi_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_title_back).setVisibility(View.INVISIBLE);

        // The title is first filled with spaces, then set to the real string 10 ms later on the UI
        // thread.
        title.setText("                                                                                               ");
        title.postDelayed(new Runnable() {
            @Override
            public void run() {
                title.setText(getString(R.string.title_terms_of_use));
            }
        }, 10);
        ImageView infoIcon = findViewById(R.id.iv_info);
        infoIcon.setOnClickListener(this);
        View buttonLayout = findViewById(R.id.layout_button);


        leftButton = buttonLayout.findViewById(R.id.btn_left);
        rightButton = buttonLayout.findViewById(R.id.btn_right);

        FontTextView leftText = buttonLayout.findViewById(R.id.btn_left_text);
        FontTextView rightText = buttonLayout.findViewById(R.id.btn_right_text);

        leftText.setText(getResources().getString(R.string.btn_accept));
        rightText.setText(getResources().getString(R.string.btn_reject));

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Buttons start enabled only when there is nothing to read. Example: for a non-empty terms
        // page both stay disabled until onScrolledToBottom enables them.
        setButtonsEnabled(TextUtils.isEmpty(touText));

    }
    /**
     * Requires a non-null touText, since it rewrites the text before loading it.
     */
    private void loadWebContent(){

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

        // Strips each "font-family:" property name, so the document's own font declarations no
        // longer parse and the injected body font applies.
        touText = touText.replaceAll("font-family:", "");

        webView.loadDataWithBaseURL("file:///android_asset/","" + css + touText, "text/html", "utf-8", null);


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

                // Only URLs with a non-empty host, and mailto links (which have none), are acted on.
                // Others are swallowed without opening anything.
                if(!TextUtils.isEmpty(key) || url.startsWith("mailto:")){

                    if("license".equals(key)){

                        // Set before launching WebActivity, so a second tap during the launch is
                        // dropped by the check at the top.
                        licenseOpen = true;
                        openWebPage(getString(R.string.title_license), loadLocalizedText(language));
                    }

                    else {

                        Intent myIntent;
                        if(url.startsWith("mailto:")){
                            myIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            startActivity(myIntent);
                        } else if(url.startsWith("http://") || url.startsWith("https://")){
                            myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(myIntent);
                        }
                    }
                    // The guard is cleared 500 ms after any handled link, not only after the
                    // license link.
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
        // For a non-empty document, reaching the end of the text is what enables Accept and
        // Reject.
        webView.setScrollBottomListener(new EulaWebView.OnScrollBottomListener() {
            @Override
            public void onScrolledToBottom(View view) {

                Logger.error("bottom rearched of webview scroll", true);
                setButtonsEnabled(true);
            }
        }, 50);

    }

    private void onInfoClicked() {

        openInformation();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        cancelAndFinish();
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()){

            // Accept saves ACCEPTANCE as false, meaning the terms are no longer pending. When
            // opened from the splash, it also starts the overlay tutorial if OVERLAY_TUTORIAL is
            // true or absent, and otherwise TutorialActivity.
            case R.id.btn_left: {

                preferences.saveValue("ACCEPTANCE", false);

                if (!fromMainActivity) {

                    Intent tutorialIntent = null;

                    if(preferences.getBoolean("OVERLAY_TUTORIAL", true)) {

                        tutorialIntent = new Intent(this, OverlayTutorialActivity.class);
                        tutorialIntent.putExtra("splash", true);
                    }
                    else{
                        tutorialIntent = new Intent(this, TutorialActivity.class);

                    }

                    startActivity(tutorialIntent);
                }

                setResult(RESULT_OK);

                finish();

                break;
            }

            case R.id.btn_right: {

                cancelAndFinish();

                break;
            }
            case R.id.iv_info: {

                onInfoClicked();

                break;
            }
            default: {

                break;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tou);

        webView = findViewById(R.id.county_of_use_web_view);

        Intent intent = getIntent();

        fromMainActivity = intent.getBooleanExtra("isMainActivity", false);
        // touText has to be read before setupViews and loadWebContent, which use it for the button
        // state and the page.
        touText = intent.getStringExtra("tou");

        preferences = new SharedPrefs(this, "INFO_PREFERENCES");

        setupViews();
        loadWebContent();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
