package com.brirazo.dashcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirazo.dashcam.util.Logger;
import com.brirazo.dashcam.util.ViewUtils;

import java.util.Arrays;

/**
 * A horizontal row of dot images that marks one selected position and reports taps. setupDots
 * builds the dots and must run before selectDot. selectDot swaps images and records each dot's
 * selected state in a tag keyed by that dot's view id. onClick turns a tapped dot back into its
 * index for the listener. The margin setter only affects dots built after it is called, and the
 * duration setter only affects later animations.
 */
public class CustomCircleIndicator extends LinearLayout implements View.OnClickListener {

    private Context context;

    private int selectedResId;
    private int unselectedResId;

    /**
     * These margins are raw pixels, unlike the dot size, which is converted from dp.
     */
    private int dotVerticalMargin = 8;
    private int itemMargin = 14;
    private int animDuration = 250;

    private ImageView[] dots;
    private OnIndicatorSelectedListener listener;

    public interface OnIndicatorSelectedListener {
        void onIndicatorSelected(int position);
    }

    public CustomCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomCircleIndicator(Context context) {
        super(context);
        this.context = context;
    }

    public void selectDot(int index) {
        for (int i = 0; i < dots.length; i++) {
            if (i == index) {
                dots[i].setImageResource(selectedResId);
                animateDotSelected(dots[i], 1F, 1F);
            } else {
                // Only a dot tagged as selected is reset, so the other dots are not re-animated on
                // every call. setupDots tags every dot, so the cast finds a Boolean for each built
                // dot.
                if (((Boolean) dots[i].getTag(dots[i].getId()))) {
                    dots[i].setImageResource(unselectedResId);
                    animateDotUnselected(dots[i], 1F, 1F);
                }
            }
        }
    }

    public void setupDots(int dotCount, int unselectedResId, int selectedResId) {
        removeAllViews();

        this.unselectedResId = unselectedResId;
        this.selectedResId = selectedResId;
        dots = new ImageView[dotCount];

        // Each dot is an 8 dp square. With itemMargin 14, each dot gets 7 px on both sides, so
        // neighbours sit 14 px apart.
        int selfHeight = ViewUtils.dpToPx(context, 8);
        for (int i = 0; i < dotCount; i++) {
            dots[i] = new ImageView(context);
            LayoutParams params = new LayoutParams(
                    selfHeight,
                    selfHeight);

            params.topMargin = dotVerticalMargin;
            params.bottomMargin = dotVerticalMargin;
            params.leftMargin = itemMargin / 2;
            params.rightMargin = itemMargin / 2;
            params.gravity = Gravity.CENTER;

            dots[i].setLayoutParams(params);
            dots[i].setImageResource(unselectedResId);
            // Every dot starts unselected, so selectDot(0) below resets nothing and only marks dot
            // 0.
            dots[i].setTag(dots[i].getId(), false);
            dots[i].setOnClickListener(this);
            addView(dots[i]);
        }

        selectDot(0);
    }

    public void animateDotUnselected(View view, float x, float y) {
        // Scales from x to y on both axes around the view centre; with the 1F values passed by
        // selectDot, the dot stays at full size. fillAfter holds the end scale after the animation
        // finishes.
        Animation animation = new ScaleAnimation(x, y, x, y, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(animDuration);
        view.startAnimation(animation);
        view.setTag(view.getId(), false);
    }

    public void animateDotSelected(View view, float x, float y) {
        Animation animation = new ScaleAnimation(x, y, x, y, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(animDuration);
        view.startAnimation(animation);
        view.setTag(view.getId(), true);
    }

    @Override
    public void onClick(View v) {
        // Finds the tapped dot's index by reference; the result is -1 if the view is not one of
        // the dots.
        int position = Arrays.asList(dots).indexOf(v);
        Logger.error("indicator dot index : " + position, true);
        if (listener != null) {
            listener.onIndicatorSelected(position);
        }
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    public void setOnIndicatorSelectedListener(OnIndicatorSelectedListener listener) {
        this.listener = listener;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }
}
