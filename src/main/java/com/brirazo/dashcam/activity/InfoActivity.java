/*
 * Shows a jurisdiction notice in a web view and asks the user to accept or reject it before the
 * terms of use. onCreate reads the terms text from the "tou" extra and opens the preference store,
 * then builds the title bar and buttons, and then the web view. The web view renders a string
 * resource as styled HTML, and link taps do not navigate it; reaching its bottom enables the
 * buttons. Accepting saves a preference flag, opens TermsOfUseActivity with the same terms text
 * and finishes with RESULT_OK; rejecting or pressing back finishes with RESULT_CANCELED.
 */
package com.brirazo.dashcam.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.view.EulaWebView;
import com.brirazo.dashcam.view.FontTextView;

public class InfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Terms text from the caller's "tou" extra; this screen never displays it and only forwards it
     * to TermsOfUseActivity on accept.
     */
    private String termsText;

    private EulaWebView webView;

    private RelativeLayout acceptButton;
    private RelativeLayout rejectButton;
    /**
     * Preference store opened under the "INFO_PREFERENCES" name; only the accept branch of onClick
     * writes to it.
     */
    private SharedPrefs prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        webView = findViewById(R.id.web_view);
        termsText = getIntent().getStringExtra("tou");

        prefs = new SharedPrefs(this, "INFO_PREFERENCES");
        initViews();
        setupWebView();
    }

    /**
     * Accept and reject are always toggled together; initViews calls this at its end and the
     * scroll-bottom listener calls it again.
     */
    private void setButtonsEnabled(boolean enable) {
        acceptButton.setEnabled(enable);
        rejectButton.setEnabled(enable);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    private boolean shouldOpenUrl(String url) {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelAndFinish();
    }

    /**
     * setResult runs before finish so the calling activity receives RESULT_CANCELED.
     */
    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    private void initViews() {
        View titleBar = findViewById(R.id.title_bar);
        TextView titleView = titleBar.findViewById(R.id.title);
        findViewById(R.id.iv_wifi_status).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_title_back).setVisibility(View.INVISIBLE);
        // Placeholder of spaces first; the real title is set after a short delay
        titleView.setText("                                                                                               ");
        titleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleView.setText(getString(R.string.title_info));
            }
        }, 10);

        ImageView iconInfo = findViewById(R.id.iv_info);
        iconInfo.setOnClickListener(this);

        // Both buttons come from one shared button layout: the left one is accept and the right
        // one is reject, and their ids are what onClick switches on.
        View btnLayout = findViewById(R.id.layout_button);
        acceptButton = btnLayout.findViewById(R.id.btn_left);
        rejectButton = btnLayout.findViewById(R.id.btn_right);
        FontTextView leftText = btnLayout.findViewById(R.id.btn_left_text);
        FontTextView rightText = btnLayout.findViewById(R.id.btn_right_text);
        leftText.setText(getResources().getString(R.string.btn_accept));
        rightText.setText(getResources().getString(R.string.btn_reject));
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);

        setButtonsEnabled(true); // both buttons start enabled
    }

    private void setupWebView() {
        // A fully transparent color lets the layout behind the page show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript stays off because the page is static HTML assembled below.
        webView.getSettings().setJavaScriptEnabled(false);
        // The style block is placed before the text so the body uses the bundled asset font and a
        // dark text color from the start of parsing.
        String htmlFont = "<style type=\"text/css\">\n"
                + "@font-face {\nfont-family: landroverFont;\n src: url(\"file:///android_asset/fonts/ARIAL.TTF\")\n }"
                + "body {\n font-family: landroverFont; color: #0c121c;\n}\n"
                + "</style>";

        // Raw line breaks collapse in HTML, so each newline becomes a tag; for example "A\nB"
        // becomes "A<br/>B" and shows on two lines.
        String text = getString(R.string.txt_jurisdiction).replaceAll("\n", "<br/>");
        webView.loadDataWithBaseURL(null, htmlFont + text, "text/html", "utf-8", null);
        // Both overloads return true, which stops WebView from loading the tapped URL itself; the
        // request-based one gets its answer from shouldOpenUrl, while the string one logs the URL
        // first.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOpenUrl(request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debugTagged("Landrover", "url : " + url, true);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollbarFadingEnabled(true);

        webView.setScrollBottomListener(new EulaWebView.OnScrollBottomListener() {
            @Override
            public void onScrolledToBottom(View scrollView) {
                Logger.error("bottom rearched of webview scroll", true);
                setButtonsEnabled(true);
            }
        }, 50);
    }

    private void onInfoIconClicked() {
        openInformation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_info:
                onInfoIconClicked();
                break;
            case R.id.btn_left:
                // Saves the INFO_ACCEPTANCE key and forwards the terms text. setResult comes
                // before finish so the caller sees RESULT_OK while TermsOfUseActivity takes the
                // screen.
                prefs.saveValue("INFO_ACCEPTANCE", false);
                Intent intent = new Intent(this, TermsOfUseActivity.class);
                intent.putExtra("tou", termsText);
                startActivity(intent);
                setResult(RESULT_OK);
                this.finish();
                break;

            case R.id.btn_right:
                cancelAndFinish();
                break;
        }
    }
}
