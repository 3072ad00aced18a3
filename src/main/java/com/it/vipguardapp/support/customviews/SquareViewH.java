/*
 * Plain view drawn as a square whose side follows the height the parent offers.
 */
package com.it.vipguardapp.support.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SquareViewH  extends View {
    public SquareViewH(Context context) {
        super(context);
    }

    public SquareViewH(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareViewH(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the base measurement by reporting the height spec for both sides, so an 80 px
        // tall slot gives an 80 px square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //noinspection SuspiciousNameCombination
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }
}
