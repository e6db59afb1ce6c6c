/*
 * Controls a title bar in two layouts. Back mode shows the back button, a title and the info icon,
 * while info mode shows only the logo on a transparent background. Both modes store a
 * TitleBarListener in one shared field, and the click handlers read that field at tap time, so the
 * most recent mode call decides who receives back and info taps. Info taps also call
 * openInformation on MainActivity when the given context is that activity.
 */
package com.brirazo.dashcam.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.activity.MainActivity;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.view.FontTightTextView;

public class TitleBar {
    private RelativeLayout root;
    private AppCompatImageButton btnBack;
    private AppCompatImageButton icLogo;
    private ImageView iconWiFi;
    private ImageView iconInfo;
    private FontTightTextView title;
    /**
     * Replaced, not merged, by each showBackButton or showInfoMode call.
     */
    private TitleBarListener listener;


    public TitleBar(View view, int resId) {
        root = view.findViewById(resId);
        btnBack = root.findViewById(R.id.btn_title_back);
        icLogo = root.findViewById(R.id.ic_logo);
        title = root.findViewById(R.id.title);
        iconWiFi = root.findViewById(R.id.iv_wifi_status);
        iconInfo = root.findViewById(R.id.iv_info);
    }


    private void notifyMainActivity(Context context) {
        // Any other context, including a wrapper around the activity, is skipped without error.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.openInformation();
        }
    }

    public void showLogo() {
        // Swaps only the back button for the logo, leaving the title, icons, background and
        // listeners as they were.
        btnBack.setVisibility(View.GONE);
        icLogo.setVisibility(View.VISIBLE);
    }

    public void showBackButton(final Context context, TitleBarListener listener) {
        btnBack.setVisibility(View.VISIBLE);
        icLogo.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        // The title is fixed to the details string here, and a later setTitleAnimated call
        // overrides it.
        setTitleAnimated(context.getString(R.string.title_details));
        iconInfo.setVisibility(View.VISIBLE);

        this.listener = listener;
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TitleBar.this.listener != null) TitleBar.this.listener.onBackClick();
            }
        });

        iconInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is notified before the listener, and this handler has no debounce,
                // unlike the one set in info mode.
                notifyMainActivity(context);
                if (TitleBar.this.listener != null) TitleBar.this.listener.onInfoClick();
            }
        });

    }

    // Blanks the title first and sets the real text shortly after.
    public void setTitleAnimated(final String text) {
        // The Wi-Fi icon is hidden for the same 10 ms window. If two calls land inside it, both
        // delayed runnables run in order and the later text wins.
        title.setText("                                                                                               ");
        iconWiFi.setVisibility(View.GONE);
        title.postDelayed(new Runnable() {
            @Override
            public void run() {
                title.setText(text);
                iconWiFi.setVisibility(View.VISIBLE);
            }
        }, 10);
    }

    public void setVisible(boolean visible) {
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public void showInfoMode(final Context context, TitleBarListener listener) {
        // No method here restores the background, so the bar stays transparent after info mode.
        root.setBackgroundColor(Color.TRANSPARENT);
        btnBack.setVisibility(View.GONE);
        icLogo.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        iconWiFi.setVisibility(View.GONE);
        iconInfo.setVisibility(View.GONE);

        this.listener = listener;
        // Replaces the back-mode info handler with one wrapped in DebouncedClickListener with 500.
        iconInfo.setOnClickListener(new DebouncedClickListener(500) {
            @Override
            public void onDebouncedClick(View v) {
                notifyMainActivity(context);
                if (TitleBar.this.listener != null) TitleBar.this.listener.onInfoClick();
            }
        });
    }

    public interface TitleBarListener {
        void onBackClick();

        void onInfoClick();
    }
}
