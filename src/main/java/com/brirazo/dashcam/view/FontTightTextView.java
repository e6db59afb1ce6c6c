/*
 * A text view that loads a font asset from fontStyle in the same way as FontTextView. When its
 * width is not fixed, it also trims its measured width to the widest laid-out line. Without the
 * trim, wrapped text keeps the full available width even when its longest line is shorter. No
 * gravity is forced here.
 */
package com.brirazo.dashcam.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brirazo.dashcam.R;

public class FontTightTextView extends AppCompatTextView
{
    private int fontStyle = 0;
    
    public FontTightTextView(Context context) {
        super(context);
        applyTypeface();
    }
    
    @SuppressLint("CustomViewStyleable")
    public FontTightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.fontAttr);
        fontStyle = a.getInteger(0, 0);
        a.recycle();

        applyTypeface();
    }
    
    @SuppressLint("CustomViewStyleable")
    public FontTightTextView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.fontAttr);
        fontStyle = a.getInteger(0, 0);
        a.recycle();

        applyTypeface();
    }

    /**
     * Returns the widest line in pixels as a float, or 0 for a layout with no lines.
     */
    private float measureMaxLineWidth(Layout layout) {
        int lineCount = layout.getLineCount();
        float width = 0;
        for (int i = 0; i < lineCount; i++) {
            if (layout.getLineWidth(i) > width) {
                width = layout.getLineWidth(i);
            }
        }

        return width;
    }
    
    private void applyTypeface() {
        if(!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), getFontPath()));
        }
    }

    private String getFontPath() {
        String fontPath;
        switch(fontStyle) {
            case 1:
                fontPath = "fonts/Avenir-Light.ttf";
                break;
            case 2:
                fontPath = "fonts/LandRoverWeb-Bold.ttf";
                break;
            case 3:
                fontPath = "fonts/LandRoverWeb-Demi.ttf";
                break;
            case 4:
                fontPath = "fonts/LandRoverWeb-Light.ttf";
                break;
            case 5:
                fontPath = "fonts/LandRoverWeb-Medium.ttf";
                break;
            default:
                fontPath = "fonts/Avenir-Medium.ttf";
                break;
        }

        return fontPath;
    }

    // Shrinks the measured width to the widest line when the width is not fixed.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Widths measured with EXACTLY are left as they are.
        if (widthMode != MeasureSpec.EXACTLY) {
            Layout layout = getLayout();
            if (layout != null) {
                // Example: AT_MOST 500 gives a wrapped measure of 500. A widest line of 320.4 px
                // rounds up to 321, and 16 px of compound padding makes 337, so the view is
                // measured again at AT_MOST 337.
                final int desired = (int) Math.ceil(measureMaxLineWidth(layout))
                        + getCompoundPaddingLeft() + getCompoundPaddingRight();
                // Re-measures only when that would shrink the view, and the second pass reuses the
                // original height spec.
                if (desired < getMeasuredWidth()) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(desired, MeasureSpec.AT_MOST), heightMeasureSpec);
                }
            }
        }
    }
}
