package com.brirazo.dashcam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView that tells a listener when its content has been scrolled to within a pixel threshold
 * of the bottom, checked on every scroll change.
 */
public class EulaWebView extends WebView {

    public interface OnScrollBottomListener {
        void onScrolledToBottom(View view);
    }

    public OnScrollBottomListener scrollListener = null;
    private int scrollThreshold = 0;

    public EulaWebView(Context context) {
        this(context, null);
    }

    public EulaWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EulaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollBottomListener(OnScrollBottomListener listener, int threshold) {
        this.scrollListener = listener;
        this.scrollThreshold = threshold;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollListener != null) {
            // Pixels left below the visible area: a range of 3000, height 1000 and top 1950 leave
            // 50, which fires with threshold 50. The listener is called on every scroll event
            // while within reach, not just once.
            int height = computeVerticalScrollRange() - (getHeight() + t);
            if (height <= scrollThreshold) {
                scrollListener.onScrolledToBottom(this);
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
