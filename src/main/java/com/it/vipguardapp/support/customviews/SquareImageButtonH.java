/*
 * Image button drawn as a square whose side follows the height the parent offers.
 */
package com.it.vipguardapp.support.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SquareImageButtonH extends AppCompatImageButton {
    public SquareImageButtonH(Context context) {
        super(context);
    }

    public SquareImageButtonH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButtonH(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class measures first, then its result is replaced: the height spec is reported
        // as both width and height, so the width the parent offers does not set the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //noinspection SuspiciousNameCombination
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }
}
