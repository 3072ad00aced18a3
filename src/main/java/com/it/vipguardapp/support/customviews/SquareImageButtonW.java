/*
 * Image button drawn as a square whose side follows the width the parent offers.
 */
package com.it.vipguardapp.support.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SquareImageButtonW extends AppCompatImageButton {
    public SquareImageButtonW(Context context) {
        super(context);
    }

    public SquareImageButtonW(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButtonW(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the base measurement by reporting the width spec for both sides, so a 120 px
        // wide slot gives a 120 px square.
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
    }
}
