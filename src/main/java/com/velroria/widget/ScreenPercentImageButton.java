/*
 * An ImageButton that sizes itself from the display size, ignoring the parent's measure specs, and
 * tints itself while pressed or disabled. When the screen is narrower than tall, a percentage of
 * the screen width sets the width and the drawable's aspect ratio sets the height; otherwise a
 * percentage of the screen height sets the height and the width follows. onMeasure also records
 * the fraction it used, which getDrawableScalePercent returns afterwards.
 */
package com.velroria.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.velroria.optimate.R;

public class ScreenPercentImageButton extends ImageButton {

    /**
     * These defaults hold only for the one-argument constructor; setup replaces both with the XML
     * values, or with its own defaults of 50 and 25.
     */
    private float mWidthPercent = 100;
    private float mHeightPercent = 50;
    /**
     * Fraction of the screen used by the last onMeasure; it stays 0 until the first measure.
     */
    private double mDrawableScalePercent;
    int color = 0x80525252;

    public ScreenPercentImageButton(Context context) {
        super(context);
    }

    public ScreenPercentImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public ScreenPercentImageButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs);
    }

    
    public int getColor() {
        return color;
    }

    
    public void setColor(int color) {
        this.color = color;
    }

    private void setup(android.content.Context context, AttributeSet attrs) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ScreenPercentImageButton, 0, 0);
        try {
            mWidthPercent = arr.getFloat(R.styleable.ScreenPercentImageButton_horizontalPercent, 50);
            mHeightPercent = arr.getFloat(R.styleable.ScreenPercentImageButton_verticalPercent, 25);
        } finally {
            arr.recycle();
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The filter is set after super.onDraw, so a change takes effect from the next draw rather
        // than the current one.
        if (isPressed()==false && isEnabled()) {
            setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        }
        else {
            setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w, h;
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        
        // Scaling bitmap to given target width
        if (screenWidth < screenHeight) {
	        // Example: a 1080-pixel-wide portrait screen at 50 percent gives w = 540 and a scale
	        // of 0.5. A 200x100 drawable then yields h = 540 * 100 / 200 = 270.
	        w = (int)(screenWidth * mWidthPercent * 0.01F);
	        // Compute the scaling factor
	        mDrawableScalePercent = (double)w / (double)screenWidth;
	        h = w * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        }
        else {
        	// Example: a 1080-pixel-high landscape screen at 25 percent gives h = 270 and a scale
        	// of 0.25. A 200x100 drawable then yields w = 270 * 200 / 100 = 540.
        	h = (int)(screenHeight * mHeightPercent * 0.01F);
        	mDrawableScalePercent = (double)h / (double)screenHeight;
	        w = h * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
        }
        setMeasuredDimension(w, h);        
    }
    
    public double getDrawableScalePercent () {
        return mDrawableScalePercent;
    }
}
