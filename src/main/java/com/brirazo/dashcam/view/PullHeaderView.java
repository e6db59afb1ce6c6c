package com.brirazo.dashcam.view;

import android.content.Context;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.util.ViewUtils;

/**
 * Header that PullToRefreshLayout shows while the list is pulled or refreshing: a spinner that
 * turns while it is visible.
 */
public class PullHeaderView extends LoadingSpinner {

    public PullHeaderView(Context context) {
        super(context);
        // Built in code, so the spinner image is set here rather than in onFinishInflate.
        setImageResource(R.drawable.common_list_loding_img_3);
        int padding = ViewUtils.dpToPx(context, 10);
        setPadding(0, padding, 0, padding);
    }
}
