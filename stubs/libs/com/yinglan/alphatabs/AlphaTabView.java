/*
 * Stand-in for the AlphaTabs library (com.yinglan.alphatabs), which no registry here serves.
 * Written from the app's calls only (HomeActivity), not from the library.
 */
package com.yinglan.alphatabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One tab of an AlphaTabsIndicator, declared as its child in a layout: a label (the layout's
 * tabText), drawn bold in the theme's primary colour while selected and faded otherwise, and a
 * rounded count badge in its top-right corner.
 */
public class AlphaTabView extends FrameLayout {

    private static final float UNSELECTED_ALPHA = 0.6f;
    private static final int MAX_SHOWN_NUMBER = 99;
    private static final int MIN_HEIGHT_DP = 56;

    private final TextView mLabel;
    private final TextView mBadge;
    private final ColorStateList mLabelColors;
    /**
     * The theme's primary colour for the selected label, or null to keep the label's own colour.
     */
    @Nullable
    private final Integer mSelectedColor;

    public AlphaTabView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AlphaTabView);
        final CharSequence label = a.getText(R.styleable.AlphaTabView_tabText);
        a.recycle();
        setClickable(true);
        setFocusable(true);
        setContentDescription(label);
        // Tall enough to tap when the bar itself wraps its content.
        setMinimumHeight(dp(MIN_HEIGHT_DP));

        mLabel = new TextView(context);
        mLabel.setText(label);
        mLabel.setGravity(Gravity.CENTER);
        mLabel.setSingleLine(true);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mLabelColors = mLabel.getTextColors();
        final TypedValue primary = new TypedValue();
        mSelectedColor = context.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true)
                && primary.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && primary.type <= TypedValue.TYPE_LAST_COLOR_INT ? primary.data : null;

        final GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setShape(GradientDrawable.RECTANGLE);
        badgeBackground.setCornerRadius(dp(9));
        badgeBackground.setColor(Color.rgb(0xE5, 0x39, 0x35));

        mBadge = new TextView(context);
        mBadge.setBackground(badgeBackground);
        mBadge.setTextColor(Color.WHITE);
        mBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mBadge.setTypeface(Typeface.DEFAULT_BOLD);
        mBadge.setGravity(Gravity.CENTER);
        mBadge.setSingleLine(true);
        mBadge.setMinWidth(dp(18));
        mBadge.setMinHeight(dp(18));
        mBadge.setPadding(dp(4), 0, dp(4), 0);
        mBadge.setVisibility(GONE);
        final LayoutParams badgeParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        badgeParams.topMargin = dp(4);
        badgeParams.rightMargin = dp(8);
        addView(mBadge, badgeParams);

        setSelected(false);
    }

    /**
     * Shows badgeNum on the badge; 0 or less hides the badge. Counts above 99 show as "99+".
     */
    public void showNumber(int badgeNum) {
        if (badgeNum <= 0) {
            mBadge.setText("");
            mBadge.setVisibility(GONE);
        } else {
            mBadge.setText(badgeNum > MAX_SHOWN_NUMBER ? MAX_SHOWN_NUMBER + "+" : String.valueOf(badgeNum));
            mBadge.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Called by View's constructor too, before the label exists.
        if (mLabel != null) {
            mLabel.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
            mLabel.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (selected && mSelectedColor != null) {
                mLabel.setTextColor(mSelectedColor);
            } else {
                mLabel.setTextColor(mLabelColors);
            }
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
