/*
 * Builds a dialog with no title and a transparent background that spans the screen width. It shows
 * a message, a progress bar and a row of two buttons. Callers set it up after construction:
 * setMessage sets the text, setProgressVisible toggles the progress bar, and setLeftButton and
 * setRightButton choose which buttons show and restyle the opposite button. setButtonListener
 * sends each tap to a ButtonListener and then dismisses the dialog. Because setCancelable(false)
 * blocks back-press and outside-touch cancelling, a button tap or an explicit dismiss is what
 * closes it.
 */
package com.brirazo.dashcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirazo.dashcam.R;

public class CustomDialog extends Dialog {
    private LinearLayout buttonLayout;
    TextView messageView;
    TextView leftButton;
    TextView rightButton;
    ProgressBar progressBar;

    public CustomDialog(Context context) {
        super(context);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.custom_dialog);
        setCancelable(false);

        // Widening the window after the content is set stretches it to full screen width, while
        // the height still follows the layout's content.
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lpWindow);

        messageView = findViewById(R.id.tv_message);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);
        progressBar = findViewById(R.id.progress);
        // The progress bar starts hidden and appears only after setProgressVisible(true).
        progressBar.setVisibility(View.GONE);
        buttonLayout = findViewById(R.id.layout_buttons);
    }

    /**
     * Both callbacks default to doing nothing, so a subclass overrides only the side it cares
     * about.
     */
    public abstract static class ButtonListener implements DialogCallback {
        public void onLeftClick() {
        }

        public void onRightClick() {
        }
    }

    /**
     * Hides the whole row regardless of each button's own visibility; showButtons restores the row
     * without changing which buttons inside it are visible.
     */
    public void hideButtons() {
        buttonLayout.setVisibility(View.GONE);
    }

    /**
     * Each call installs fresh listeners on both buttons, replacing earlier ones. Dismiss runs
     * even with a null listener, so either button always closes the dialog.
     */
    public void setButtonListener(ButtonListener listener) {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onRightClick();
                dismiss();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onLeftClick();
                dismiss();
            }
        });
    }

    public void setMessage(String messageToShow) {
        messageView.setText(messageToShow);
    }

    public void setProgressVisible(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the left button gives the right button background 04; hiding it switches the right
     * button to background 05.
     */
    public void setLeftButton(boolean isVisible, String buttonText) {
        if (isVisible) {
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(buttonText);
            rightButton.setBackgroundResource(R.drawable.selector_btn_popup_04);
        } else {
            leftButton.setVisibility(View.GONE);
            rightButton.setBackgroundResource(R.drawable.selector_btn_popup_05);
        }
    }

    public void showButtons() {
        buttonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of setLeftButton: the right button's visibility picks the left button's background,
     * either 03 or 05.
     */
    public void setRightButton(boolean isVisible, String buttonText) {
        if (isVisible) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setText(buttonText);
            leftButton.setBackgroundResource(R.drawable.selector_btn_popup_03);
        } else {
            rightButton.setVisibility(View.GONE);
            leftButton.setBackgroundResource(R.drawable.selector_btn_popup_05);
        }
    }

    private interface DialogCallback {
    }
}
