package com.velroria.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Sizes itself from a percentage of the screen width, not from the parent's measure specs, and
 * keeps the drawable's aspect ratio. A drawable must be set before measuring.
 */
public class ScreenPercentImageView extends ImageView {

    /**
     * The default of 100 fills the full screen width.
     */
    private float mWidthPercent = 100;

    public ScreenPercentImageView(Context context) {
        super(context);
    }

    public void setWidthPercent(float widthPercent) {
        mWidthPercent = widthPercent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 20% of a 1080 px wide screen gives w=216; a 200x100 drawable then gives h=108.
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The cast truncates toward zero, so 33.3% of 1080 px gives 359, not 360.
        int w = (int)(screenWidth * mWidthPercent * 0.01F);
        // This is integer math, so a drawable with an intrinsic width of zero makes this division
        // throw.
        int h = w * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(w, h);
    }
}
