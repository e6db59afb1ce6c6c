/*
 * Presents a swipeable tutorial with a dot indicator and two buttons that leave it. onCreate finds
 * the window root, reads the isMainActivity extra and colours the status bar. It then builds the
 * toolbar, pager and buttons, which share rootView and fromMainActivity. The "tutorial" extra
 * picks the starting page and also decides on Continue whether MainActivity is launched. When the
 * tutorial was opened from MainActivity, neither button starts MainActivity again.
 */
package com.brirazo.dashcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.adapter.TabPagerAdapter;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.prefs.SharedPrefs;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.ViewUtils;
import com.brirazo.dashcam.view.CustomCircleIndicator;
import com.brirazo.dashcam.view.menu.ButtonItem;
import com.brirazo.dashcam.view.menu.TitleBar;

public class TutorialActivity extends BaseActivity {

    private CustomCircleIndicator indicator;
    private boolean fromMainActivity = false;
    /**
     * Root of the window, assigned in onCreate before any setup method passes it to ButtonItem or
     * TitleBar.
     */
    private View rootView;


    /**
     * Continue starts MainActivity unless the tutorial extra is 1 or the screen came from
     * MainActivity, and it finishes in both cases. Example: opened from the splash with no extra,
     * the page defaults to 0, so MainActivity starts.
     */
    private void setupContinueButton() {

        ButtonItem itemButton = new ButtonItem(rootView,R.id.btn_continue);
        itemButton.setText(getString(R.string.txt_continue));
        itemButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {

                int tutorialPage = getIntent().getIntExtra("tutorial", 0);

                if(1 != tutorialPage && !fromMainActivity){
                    startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                }
                finish();
            }
        });
    }
    private void setupToolbar() {

        TitleBar titleBar = new TitleBar(rootView, R.id.toolbar);
        titleBar.showInfoMode(this, null);
    }

    /**
     * ViewPager applies setCurrentItem only once an adapter is set, so the starting page from the
     * "tutorial" extra is applied after the adapter is attached.
     */
    private void setupViewPager() {

        ViewPager pager = findViewById(R.id.tutorial_view_pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);

        indicator = findViewById(R.id.indicator);

        indicator.setItemMargin(ViewUtils.dpToPx(this, 7));
        indicator.setAnimDuration(300);
        // Two dots are created; selecting one moves the pager to that index through the listener
        // below.
        indicator.setupDots(2, R.drawable.common_symbol_white_2, R.drawable.common_symbol_white);

        indicator.setOnIndicatorSelectedListener(new CustomCircleIndicator.OnIndicatorSelectedListener() {

            @Override
            public void onIndicatorSelected(int index) {

                pager.setCurrentItem(index);
            }
        });

        indicator.setVisibility(View.GONE);
        // The info icon opens the information screen through a DebouncedClickListener constructed
        // with 500.
        findViewById(R.id.iv_info).setOnClickListener(new DebouncedClickListener(500) {
            @Override
            public void onDebouncedClick(View view) {
                openInformation();
            }
        });

        int tutorialPage = getIntent().getIntExtra("tutorial", 0);
        pager.setCurrentItem(tutorialPage);

        Logger.debugAlways("tutorial page : " + tutorialPage);

    }

    /**
     * MainActivity is started first and the Wi-Fi settings second, so settings sit on top and
     * leaving them returns to MainActivity. From MainActivity, only settings are opened. The
     * tutorial finishes in both cases.
     */
    private void setupWifiSettingsButton() {

        ButtonItem itemButton = new ButtonItem(rootView, R.id.btn_wifi_settings);
        itemButton.setText(getString(R.string.go_to_wifi_settings));
        itemButton.setOnClickCallback(new ButtonItem.OnClickCallback() {
            @Override
            public void onClick() {

                if (!fromMainActivity) {

                    startActivity(new Intent(TutorialActivity.this, MainActivity.class));
                }

                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                finish();
            }
        });
    }
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


        }

        @Override
        public void onPageSelected(int position) {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        rootView = findViewById(android.R.id.content).getRootView();

        new SharedPrefs(this, "INFO_PREFERENCES");

        // Read before the setup methods run, because both button callbacks consult it.
        fromMainActivity = getIntent().getBooleanExtra("isMainActivity", false);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The status bar is white while the tutorial is shown; onDestroy sets it to color_e4e8e8
        // instead.
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.text_white));
        setupToolbar();
        setupViewPager();
        setupContinueButton();
        setupWifiSettingsButton();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_e4e8e8));

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
