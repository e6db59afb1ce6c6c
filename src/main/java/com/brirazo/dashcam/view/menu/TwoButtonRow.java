/*
 * Wraps a row of two labeled buttons found inside a parent view. Taps on either button are
 * reported through a single listener with a boolean side flag.
 */
package com.brirazo.dashcam.view.menu;

import android.view.View;
import android.widget.RelativeLayout;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.util.DebouncedClickListener;
import com.brirazo.dashcam.view.FontTextView;

public class TwoButtonRow {
    private RelativeLayout rightButton;
    private RelativeLayout leftButton;
    private FontTextView leftText;
    private FontTextView rightText;
    /**
     * Kept as a plain View because only its visibility is ever changed.
     */
    private View root;

    public TwoButtonRow(View itemView, int viewId) {
        root = itemView.findViewById(viewId);
        leftText = root.findViewById(R.id.btn_left_text);
        rightText = root.findViewById(R.id.btn_right_text);
        leftButton = root.findViewById(R.id.btn_left);
        rightButton = root.findViewById(R.id.btn_right);
    }


    public RelativeLayout getRightButton() {
        // Exposes the right button for callers to change directly, and no matching getter exists
        // for the left one.
        return rightButton;
    }

    public void setOnSideClickListener(OnSideClickListener listener) {
        // Both handlers check the listener for null at tap time, and calling this again replaces
        // both of them.
        leftButton.setOnClickListener(new DebouncedClickListener(300) {
            @Override
            public void onDebouncedClick(View v) {
                if(listener != null) listener.onSideClick(true);
            }
        });

        rightButton.setOnClickListener(new DebouncedClickListener(300) {
            @Override
            public void onDebouncedClick(View v) {
                if(listener != null) listener.onSideClick(false);
            }
        });
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setVisible(boolean visible) {
        // GONE hides both buttons and frees their layout space.
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRightText(String rightButtonText) {
        rightText.setText(rightButtonText);
    }

    public interface OnSideClickListener {
        //true - left, false - right.
        void onSideClick(boolean side);
    }

}
