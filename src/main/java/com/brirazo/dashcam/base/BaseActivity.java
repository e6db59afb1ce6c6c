/*
 * Abstract activity base whose one shared helper, openInformation, starts InformationActivity from
 * whichever subclass activity calls it.
 */
package com.brirazo.dashcam.base;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.brirazo.dashcam.activity.InformationActivity;

public abstract class BaseActivity extends AppCompatActivity {

    public void openInformation() {
        startActivity(new Intent(this, InformationActivity.class));
    }

}
