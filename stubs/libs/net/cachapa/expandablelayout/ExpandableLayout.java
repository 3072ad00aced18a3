/*
 * Stand-in for the ExpandableLayout library (net.cachapa.expandablelayout), which no registry here
 * serves. Written from the app's calls only (ProfileFragment, ForgotPasswordFragment), not from
 * the library.
 */
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

/**
 * A container that folds its content away vertically. Expanded it is as tall as its content;
 * collapsed it is 0 high and GONE. setExpanded animates between the two once the view is laid
 * out, and jumps before that. It starts expanded.
 */
public class ExpandableLayout extends FrameLayout {

    /**
     * Values of the state passed to OnExpansionUpdateListener.
     */
    public interface State {
        int COLLAPSED = 0;
        int COLLAPSING = 1;
        int EXPANDING = 2;
        int EXPANDED = 3;
    }

    /**
     * Told every step of an expansion or collapse, and once more with COLLAPSED or EXPANDED when it
     * ends.
     */
    public interface OnExpansionUpdateListener {

        /**
         * @param expansionFraction 0 collapsed .. 1 expanded
         * @param state             one of the State values
         */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    /**
     * Time of a full collapse or expansion; a partial one takes its share.
     */
    private static final long DURATION = 300;

    private float mExpansion = 1f;
    private int mState = State.EXPANDED;
    @Nullable
    private ValueAnimator mAnimator;
    @Nullable
    private OnExpansionUpdateListener mListener;

    public ExpandableLayout(@NonNull Context context) {
        super(context);
    }

    public ExpandableLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnExpansionUpdateListener(@Nullable OnExpansionUpdateListener listener) {
        mListener = listener;
    }

    /**
     * Expands or collapses, animated once the view has been laid out. The listener always hears
     * the final state, also when the layout already was in it.
     */
    public void setExpanded(boolean expand) {
        final float target = expand ? 1f : 0f;
        if (mAnimator != null) {
            if (mState == (expand ? State.EXPANDING : State.COLLAPSING)) {
                // Already on its way there; the listener hears the end.
                return;
            }
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mExpansion == target || !ViewCompat.isLaidOut(this)) {
            setExpansion(target, expand ? State.EXPANDED : State.COLLAPSED);
            return;
        }

        final int movingState = expand ? State.EXPANDING : State.COLLAPSING;
        final ValueAnimator animator = ValueAnimator.ofFloat(mExpansion, target);
        animator.setDuration((long) (DURATION * Math.abs(target - mExpansion)));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(a -> {
            if (mAnimator == a) {
                setExpansion((float) a.getAnimatedValue(), movingState);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled && mAnimator == animation) {
                    mAnimator = null;
                    setExpansion(target, expand ? State.EXPANDED : State.COLLAPSED);
                }
            }
        });
        mAnimator = animator;
        mState = movingState;
        animator.start();
    }

    /**
     * A running animation is finished at once, so the layout never stays half open.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mExpansion));
    }

    private void setExpansion(float expansion, int state) {
        mExpansion = expansion;
        mState = state;
        setVisibility(state == State.COLLAPSED ? GONE : VISIBLE);
        requestLayout();
        if (mListener != null) {
            mListener.onExpansionUpdate(expansion, state);
        }
    }
}
