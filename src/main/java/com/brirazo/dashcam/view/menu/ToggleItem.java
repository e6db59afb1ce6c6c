/*
 * Wraps a titled on/off row whose layout holds two toggle views. The constructor picks one by the
 * isSpeed flag and shows it. The wrapper then exposes that toggle's checked state, its id and a
 * checked-change listener.
 */
package com.brirazo.dashcam.view.menu;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.view.FontTextView;

public class ToggleItem {
    private RelativeLayout root;
    private ToggleButton toggle;
    private FontTextView title;


    public ToggleItem(View itemView, int resId, boolean isSpeed) {
        root = itemView.findViewById(resId);
        title = root.findViewById(R.id.tv_menu_title);
        // Only the chosen toggle is made visible, and the other keeps whatever visibility the
        // layout gives it.
        int id = isSpeed ? R.id.toggle_speed : R.id.toggle;
        toggle = root.findViewById(id);
        toggle.setVisibility(View.VISIBLE);
    }

    public void setToggleId(int id){
        // After this, a lookup by R.id.toggle or R.id.toggle_speed no longer finds the view, but
        // this wrapper keeps its own reference to it.
        this.toggle.setId(id);
    }

    public void setOnCheckedListener(OnCheckedListener listener) {
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // CompoundButton also calls this when setChecked actually changes the state, so
                // programmatic updates reach the listener too.
                if (listener != null) listener.onToggled(checked);
            }
        });
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setEnabledState(boolean enabled){
        toggle.setEnabled(enabled);
        root.setEnabled(enabled);
        // Disabling the toggle blocks taps, and the 0.5 alpha only dims the row.
        root.setAlpha(enabled ? 1f : 0.5f);
    }

    public boolean isChecked() {
        return toggle.isChecked();
    }

    public void setChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    public interface OnCheckedListener {
        void onToggled(boolean checked);
    }
}
