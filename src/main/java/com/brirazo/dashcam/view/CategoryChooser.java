package com.brirazo.dashcam.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryChooser extends LinearLayoutManager {

    private float scaleFactor = 0.3f;
    private float scaleRange = 1.f;
    private boolean alphaEnabled;

    private OnPositionSelectedListener selectionListener;

    public interface OnPositionSelectedListener {
        void onPositionSelected(int position);
    }

    protected CategoryChooser() {
        super(null);
    }


    // Shrinks (and optionally fades) each child according to its distance from the center.
    private void scaleDown() {

        // Scale falls linearly from 1 at the centre to 1 - scaleFactor at distance d1 and stays
        // there beyond it: scaleFactor 0.3 and scaleRange 1 give 0.7 at the edges. d1 must be
        // non-zero, or the division yields NaN.
        float midpoint = getWidth() / 2.f;
        float d1 = scaleRange * midpoint;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMidpoint = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.f;
            float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
            float scale = scaleFactor * -1.f * d / d1 + 1.f;

            child.setScaleX(scale);
            child.setScaleY(scale);

            if (alphaEnabled) {
                child.setAlpha(scale);
            }

        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {

        // Returns 0 without scrolling or rescaling whenever getOrientation() is non-zero.
        if (getOrientation() != HORIZONTAL) {
            return 0;
        }
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleDown();
        return scrolled;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleDown();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Reports the child index with the largest scaleY, taking the first one on ties, and 0
        // when there are no children.
        if (state == RecyclerView.SCROLL_STATE_IDLE && selectionListener != null) {
            int scalePosition = 0;
            float maxScale = 0;
            for (int i = 0; i < getChildCount(); i++) {
                if (maxScale < getChildAt(i).getScaleY()) {
                    maxScale = getChildAt(i).getScaleY();
                    scalePosition = i;
                }
            }
            selectionListener.onPositionSelected(scalePosition);
        }
    }

}
