/*
 * Wraps a titled seek-bar row, exposing its progress and maximum, and forwards each progress
 * change as a plain int to an OnProgressListener.
 */
package com.brirazo.dashcam.view.menu;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.view.FontTextView;

public class SeekBarItem {
    private RelativeLayout root;
    private FontTextView title;
    private AppCompatSeekBar seekbar;

    public SeekBarItem(View itemView, int resId) {
        root = itemView.findViewById(resId);
        title = root.findViewById(R.id.tv_menu_title);
        seekbar = root.findViewById(R.id.sb_volume);
    }


    public int getProgress() {
        return seekbar.getProgress();
    }

    public void setMax(int max) {
        // SeekBar pulls any current progress above the new maximum down to it.
        seekbar.setMax(max);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        // A SeekBar holds a single change listener, so each call replaces the previous one.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so values set through setProgress reach the listener just
                // like drags do.
                if (listener != null) listener.onProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setTitle(String title){
        this.title.setText(title);
    }


    public void setEnabledState(boolean enabled){
        seekbar.setEnabled(enabled);
        root.setEnabled(enabled);
        // Disabling the seek bar itself blocks drags, while the 0.5 alpha only dims the whole row.
        root.setAlpha(enabled ? 1f : 0.5f);
    }


    public void setProgress(int value) {
        seekbar.setProgress(value);
    }

    public interface OnProgressListener {
        void onProgressChanged(int progress);
    }
}
