package com.brirazo.dashcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brirazo.dashcam.util.ViewUtils;

/**
 * Pull-down-to-refresh container. A downward drag that starts while the content is scrolled to
 * its top moves the content down and slides the head view in. Released past the head view's
 * height, it stays refreshing and calls the listener once, until finishRefresh().
 */
public class PullToRefreshLayout extends FrameLayout {
    public static final String TAG = "PullToRefreshLayout";

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface RefreshCheckHandler {
        boolean canRefresh();
    }

    private View headView;
    private OnRefreshListener refreshListener;
    private RefreshCheckHandler refreshCheckHandler;
    private final int touchSlop;
    private final int headHeight;
    private float startY;
    private float offset;
    private boolean dragging;
    private boolean refreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headHeight = ViewUtils.dpToPx(context, 60);
    }

    public void setCustomHeadview(View view) {
        if (headView != null) removeView(headView);
        headView = view;
        headView.setVisibility(GONE);
        addView(headView, new LayoutParams(LayoutParams.MATCH_PARENT, headHeight, Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setRefreshCheckHandler(RefreshCheckHandler handler) {
        this.refreshCheckHandler = handler;
    }

    public void finishRefresh() {
        refreshing = false;
        dragging = false;
        moveContent(0);
    }

    // A pull may start only while enabled, not refreshing, with the content at its top, and when
    // the check handler allows it.
    private boolean canPull() {
        if (!isEnabled() || refreshing || headView == null) return false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headView && child.getVisibility() == VISIBLE && child.canScrollVertically(-1)) return false;
        }
        return refreshCheckHandler == null || refreshCheckHandler.canRefresh();
    }

    // Moves the content down by y and slides the head view in above it; 0 hides the head view.
    private void moveContent(float y) {
        offset = y;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headView) child.setTranslationY(y);
        }
        if (headView == null) return;
        headView.setTranslationY(y - headHeight);
        int visibility = y > 0 ? VISIBLE : GONE;
        if (headView.getVisibility() != visibility) headView.setVisibility(visibility);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - startY > touchSlop && canPull()) dragging = true;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                dragging = false;
                return isEnabled() && !refreshing;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - startY;
                if (!dragging && dy > touchSlop && canPull()) dragging = true;
                // The content follows the finger at half speed, up to twice the head height.
                if (dragging) moveContent(Math.min(Math.max(dy - touchSlop, 0) / 2, headHeight * 2));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= headHeight) {
                        refreshing = true;
                        moveContent(headHeight);
                        if (refreshListener != null) refreshListener.onRefresh();
                    } else {
                        moveContent(0);
                    }
                }
                return true;
        }
        return true;
    }
}
