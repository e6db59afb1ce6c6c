/*
 * A text view that picks a bundled font asset from an integer fontStyle attribute and applies it
 * during construction. Styles 1 to 5 map to specific font files; any other value, including the
 * unset 0, gets the default file. When SupportConfig.defaultSupport is on, text is forced to left
 * gravity unless fontStyle is 99.
 */
package com.brirazo.dashcam.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.brirazo.dashcam.R;
import com.brirazo.dashcam.util.SupportConfig;

public class FontTextView extends AppCompatTextView
{
    private int fontStyle = 0;
    
    public FontTextView(Context context) {
        super(context);
        applyTypeface();
    }
    
    @SuppressLint("CustomViewStyleable")
    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fontStyle comes from index 0 of R.styleable.fontAttr and is 0 when unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.fontAttr);
        // Read from attribute index 0 of fontAttr; an absent attribute gives 0.
        fontStyle = a.getInteger(0, 0);
        a.recycle();

        if(SupportConfig.defaultSupport && fontStyle != 99) {
            // A value of 99 opts a view out of this forced left gravity while it still uses the
            // default font.
            setGravity(Gravity.LEFT);
        }

        applyTypeface();
    }
    
    @SuppressLint("CustomViewStyleable")
    public FontTextView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.fontAttr);
        fontStyle = a.getInteger(0, 0);
        a.recycle();

        if(SupportConfig.defaultSupport && fontStyle != 99) {
            setGravity(Gravity.LEFT);
        }

        applyTypeface();
    }
    
    private void applyTypeface() {
        // Asset fonts are not loaded in layout edit mode. Outside it, a new Typeface is created
        // for every view instance.
        if(!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), getFontPath()));
        }
    }
    
    private String getFontPath() {
        String fontPath;
        // Mapping is by exact value only, so a style of 6 or a negative value falls through to the
        // default file.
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
}
