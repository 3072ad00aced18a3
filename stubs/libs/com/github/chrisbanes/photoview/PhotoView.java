/*
 * Stand-in for the PhotoView library (com.github.chrisbanes.photoview), which no registry here
 * serves. Written from the app's calls only (ImagePreviewFragment), not from the library.
 */
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image fitted and centred and, while zoomable, lets the user pinch
 * or double-tap to zoom (1x to 4x) and drag the zoomed image. The image never leaves the view:
 * it stays centred along a side where it is smaller than the view.
 */
public class PhotoView extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final float MAX_SCALE = 4f;

    /**
     * Fits the drawable into the view.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * The user's zoom and pan on top of the fit.
     */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private boolean mZoomable = true;

    public PhotoView(@NonNull Context context) {
        this(context, null);
    }

    public PhotoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= MIN_SCALE) {
                    return false;
                }
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                final float scale = getScale();
                final float target = scale < DOUBLE_TAP_SCALE ? DOUBLE_TAP_SCALE : MIN_SCALE;
                zoomBy(target / scale, e.getX(), e.getY());
                return true;
            }
        });
        updateBaseMatrix();
    }

    /**
     * Turns zooming on or off. Turning it off also returns the image to its fitted size.
     */
    public void setZoomable(boolean zoomable) {
        mZoomable = zoomable;
        if (!zoomable) {
            mSuppMatrix.reset();
            applyMatrix();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mZoomable || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // While zoomed the drag belongs to the image, not to a scrolling parent.
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        return true;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The matrix is what fits and zooms the image, so the scale type stays MATRIX.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            updateBaseMatrix();
        }
        return changed;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        final float scale = getScale();
        final float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        final float applied = target / scale;
        mSuppMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    private float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Fits a new drawable or a resized view afresh, dropping any zoom.
     */
    private void updateBaseMatrix() {
        // setImageDrawable runs from the super constructor, before the fields exist.
        if (mBaseMatrix == null) {
            return;
        }
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        final Drawable drawable = getDrawable();
        final float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            mBaseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        keepInBounds();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    /**
     * Moves the zoomed image back so it covers the view where it can and is centred where it
     * cannot.
     */
    private void keepInBounds() {
        final Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDrawMatrix.mapRect(mDisplayRect);

        final float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mSuppMatrix.postTranslate(
                offset(mDisplayRect.left, mDisplayRect.right, viewWidth),
                offset(mDisplayRect.top, mDisplayRect.bottom, viewHeight));
    }

    private static float offset(float start, float end, float viewSize) {
        final float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
