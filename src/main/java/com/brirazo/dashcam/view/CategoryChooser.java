package com.brirazo.dashcam.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryChooser extends LinearLayoutManager {

    private float scaleFactor;
    private float scaleRange;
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
        // there beyond it. For example, scaleFactor 0.3 gives 0.7 at the edges. d1 must be
        // non-zero, or the division yields NaN.
        float midpoint = q() / 2.f;
        float d1 = scaleRange * midpoint;

        for (int i = 0; i < e(); i++) {
            View child = c(i);
            float childMidpoint = (f(child) + i(child)) / 2.f;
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
    public int a(int dx, RecyclerView.v recycler, RecyclerView.a0 state) {

        // Returns 0 without scrolling or rescaling whenever H() is non-zero.
        if (H() != 0) {
            return 0;
        }
        int scrolled = super.a(dx, recycler, state);
        scaleDown();
        return scrolled;
    }

    @Override
    public void e(RecyclerView.v recycler, RecyclerView.a0 state) {
        super.e(recycler, state);
        scaleDown();
    }

    @Override
    public void f(int state) {
        super.f(state);
        // Reports the child index with the largest scaleY, taking the first one on ties, and 0
        // when there are no children.
        if (state == 0 && selectionListener != null) {
            int scalePosition = 0;
            float maxScale = 0;
            for (int i = 0; i < e(); i++) {
                if (maxScale < c(i).getScaleY()) {
                    maxScale = c(i).getScaleY();
                    scalePosition = i;
                }
            }
            selectionListener.onPositionSelected(scalePosition);
        }
    }

}
