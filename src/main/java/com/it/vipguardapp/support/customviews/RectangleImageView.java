/*
 * Image view whose height is always 30 percent of the width the parent offers.
 */
package com.it.vipguardapp.support.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RectangleImageView extends AppCompatImageView {
    public RectangleImageView(Context context) {
        super(context);
    }

    public RectangleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectangleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The super call still runs first, but its measured size is replaced; a width of 1001 px
        // gives a height of 300 px, because the cast truncates 300.3.
        setMeasuredDimension(widthMeasureSpec, (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.3f));
    }
}
