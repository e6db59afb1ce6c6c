/*
 * An image view that spins its drawable continuously. Spinning starts once the view is inflated
 * from layout and again whenever it becomes visible, and it stops when the view is hidden.
 */
package com.brirazo.dashcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.brirazo.dashcam.R;

public class LoadingSpinner extends AppCompatImageView{

    /**
     * Applied only in onFinishInflate; a value set afterwards is stored but not shown by this
     * class.
     */
    private int imageResourceId = R.drawable.common_list_loding_img_3;

    public LoadingSpinner(Context context) {
        super(context, null);
    }

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void startSpinning() {
        // Clearing first restarts the turn from 0° rather than keeping an earlier animation
        // running.
        clearAnimation();

        // One full turn per second around the centre, repeated without end.
        final RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(1000);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        startAnimation(anim);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setImageResource(imageResourceId);
        startSpinning();
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startSpinning();
        } else {
            clearAnimation();
        }
    }
}
