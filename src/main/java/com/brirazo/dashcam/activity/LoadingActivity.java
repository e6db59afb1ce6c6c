package com.brirazo.dashcam.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.base.BaseActivity;
import com.brirazo.dashcam.view.LoadingSpinner;

/**
 * Covers the screen with a spinner while the camera restarts, and finishes after the "time"
 * extra in milliseconds. MainActivity.onResume then reconnects.
 */
public class LoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, so the spinner gets its image here and spins on setVisibility(VISIBLE).
        LoadingSpinner loadingSpinner = new LoadingSpinner(this);
        loadingSpinner.setImageResource(R.drawable.common_list_loding_img_3);
        loadingSpinner.setScaleType(ImageView.ScaleType.CENTER);
        setContentView(loadingSpinner);
        loadingSpinner.setVisibility(View.VISIBLE);

        loadingSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, getIntent().getIntExtra("time", 0));
    }
}
