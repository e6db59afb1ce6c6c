/*
 * Wraps one button layout, found by id inside a parent view, and drives its label, icon, enabled
 * look, debounced clicks and a blinking effect. The blink is a Runnable that reposts itself on a
 * Handler owned by the wrapper. startBlink clears the Runnable and posts it again. Each run flips
 * the button's selected state and schedules the next run 500 ms later, until stopBlink removes it.
 */
package com.brirazo.dashcam.view.menu;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.view.FontTextView;
import androidx.core.content.ContextCompat;

public class ButtonItem {
    private RelativeLayout root;
    private RelativeLayout button;
    private FontTextView text;
    private ImageView icon;


    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this wrapper, and every blink step runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            // stopBlink does not reset this flag, so the button keeps whichever selected state the
            // last flip left.
            button.setSelected(!button.isSelected());
            handler.postDelayed(this, 500);
        }
    };


    public ButtonItem(View itemView, int resId) {
        root = itemView.findViewById(resId);
        text = root.findViewById(R.id.btn_text);
        button = root.findViewById(R.id.btn_common);
        icon = root.findViewById(R.id.img_button);
    }

    public RelativeLayout getRoot() {
        return root;
    }

    public void setTextColor(ColorStateList selector) {
        text.setTextColor(selector);
    }

    public void setOnClickCallback(OnClickCallback callback) {
        // The tap goes through DebouncedClickListener with 300. The callback is checked for null
        // at tap time, so a null callback leaves taps with no effect; calling this again replaces
        // the handler.
        button.setOnClickListener(new DebouncedClickListener(300) {
            @Override
            public void onDebouncedClick(View v) {
                if (callback != null) callback.onClick();
            }
        });
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    /**
     * Disabling clears both enabled and clickable and swaps in the disabled background and text
     * color. Enabling restores the common background and text-color selector, which overwrites any
     * color set earlier through setTextColor.
     */
    public void setEnabledState(boolean enabled) {
        button.setEnabled(enabled);
        button.setClickable(enabled);
        root.setEnabled(enabled);
        button.setBackground(ContextCompat.getDrawable(root.getContext(), enabled ? R.drawable.selector_btn_bg_common :
                R.drawable.btn_common_disable));
        text.setTextColor(ContextCompat.getColor(root.getContext(), enabled ? R.color.selector_btn_text_common :
                R.color.text_disable));
    }

    public boolean isEnabled() {
        return button.isEnabled();
    }

    public void setIconVisible(boolean visible) {
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void startBlink() {
        // One chain only: a second start while blinking replaces the running one.
        handler.removeCallbacks(blinkTask);
        handler.post(blinkTask);
    }

    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button also gives up its layout space.
        root.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    public void stopBlink() {
        handler.removeCallbacks(blinkTask);
    }

    public interface OnClickCallback {
        void onClick();
    }
}
