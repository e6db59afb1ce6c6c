/*
 * Wraps an informational settings row, with its title, description and icon found inside a parent
 * view, and sets their content or dims the row.
 */
package com.brirazo.dashcam.view.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.view.FontTextView;

public class SettingItem {
    private RelativeLayout root;
    private FontTextView title;
    private FontTextView desc;
    private ImageView icon;


    public SettingItem(View itemView, int resId) {
        root = itemView.findViewById(resId);
        title = root.findViewById(R.id.txt_title);
        desc = root.findViewById(R.id.txt_desc);
        icon = root.findViewById(R.id.img_setting_icon);
    }


    public RelativeLayout getRoot() {
        return root;
    }

    public void setIcon(int icon) {
        // Takes a drawable resource id.
        this.icon.setImageResource(icon);
    }

    public void setDescription(String desc) {
        this.desc.setText(desc);
    }


    public void setItemEnabled(boolean enabled) {
        // Only the alpha changes here, so the row itself stays enabled and clickable.
        root.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
}
