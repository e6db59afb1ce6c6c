/*
 * Wraps a clickable text row. The constructor sets its text and attaches a debounced click handler
 * that reports the row's view id, so one listener can tell several rows apart.
 */
package com.brirazo.dashcam.view.menu;

import android.view.View;
import android.widget.LinearLayout;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.view.FontTextView;

public class TextItem {
    private LinearLayout root;
    private FontTextView text;

    public TextItem(View itemView, int resId, String text, OnItemClickListener listener) {
        root = itemView.findViewById(resId);
        this.text= root.findViewById(R.id.info_item);
        this.text.setText(text);
        setOnItemClickListener(listener);
    }

    public String getText(){
        return (String) text.getText();
    }
    public void setOnItemClickListener(OnItemClickListener listener){
        // Replaces any earlier handler. Taps pass through DebouncedClickListener with 300, and a
        // null listener leaves them with no effect.
        root.setOnClickListener(new DebouncedClickListener(300) {
            @Override
            public void onDebouncedClick(View v) {
                // Reports root's id, which is the resId given to the constructor.
                if(listener != null) listener.onItemClick(root.getId());
            }
        });
    }

    public interface OnItemClickListener{
        void onItemClick(int viewId);
    }

}
