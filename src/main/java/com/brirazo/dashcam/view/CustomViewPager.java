package com.brirazo.dashcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
        // Called from both constructors, so pagers built in code and from XML scroll at the same
        // fixed speed.
        initScroller();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // Replaces the pager's private scroller field with a slower one.
    private void initScroller() {
        // Any failure, such as the field being absent or of another type, is only printed, and the
        // pager keeps its default scroller.
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true); // Allow access to the private field
            scrollerField.set(this, new SlowScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class SlowScroller extends Scroller{
        /**
         * Create a Scroller that uses a decelerating interpolator.
         * @param context
         */
        public SlowScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        /**
         * Start scrolling with a fixed duration of 350 ms; the requested duration is ignored.
         *
         * @param startX Starting point of the scroll (X)
         * @param startY Starting point of the scroll (Y)
         * @param dx     Change in X
         * @param dy     Change in Y
         * @param duration Requested duration, ignored
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }


}
