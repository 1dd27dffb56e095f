package net.bradalin.android.foundation.ui.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted into the view and can be zoomed with two fingers, from the
 * fitted size up to maxScale times it, and panned with one. Panning stays inside the image, and
 * canScrollHorizontally tells a ViewPager parent whether the image can still move.
 * A new drawable of the same shape as the one it replaces (a full-size image replacing its
 * thumbnail) keeps the shown region; any other is fitted anew.
 */
public class TouchImageView extends ImageView {

    private float maxScale = 3.0f;
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private int lastPointerCount;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                float fit = fitScale();
                float target = Math.max(fit, Math.min(fit * maxScale, scale * detector.getScaleFactor()));
                Matrix m = new Matrix(getImageMatrix());
                m.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply(m);
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable old = getDrawable();
        super.setImageDrawable(drawable);
        if (old != null && drawable != null && old.getIntrinsicWidth() > 0 && drawable.getIntrinsicWidth() > 0
                && Math.abs(ratio(old) - ratio(drawable)) < 0.01f && currentScale() > 0) {
            // The same picture at another size: scale the matrix so the same region stays shown.
            float s = (float) old.getIntrinsicWidth() / drawable.getIntrinsicWidth();
            Matrix m = new Matrix(getImageMatrix());
            m.preScale(s, s);
            apply(m);
        } else {
            fit();
        }
    }

    private static float ratio(Drawable d) {
        return (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
            new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(m);
    }

    private float currentScale() {
        float[] v = new float[9];
        getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private float fitScale() {
        Drawable d = getDrawable();
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    private RectF imageRect(Matrix m) {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        m.mapRect(r);
        return r;
    }

    /**
     * Sets the matrix after moving it so the image is centred along a side where it is smaller than
     * the view, and shows no empty space along a side where it is larger.
     */
    private void apply(Matrix m) {
        RectF r = imageRect(m);
        m.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(m);
    }

    private static float offset(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) {
            return false;
        }
        RectF r = imageRect(getImageMatrix());
        return direction < 0 ? r.left < -0.5f : r.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        int count = event.getPointerCount();
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        if (count > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastPointerCount
                && !scaleDetector.isInProgress()) {
            Matrix m = new Matrix(getImageMatrix());
            m.postTranslate(x - lastX, y - lastY);
            apply(m);
        }
        lastX = x;
        lastY = y;
        lastPointerCount = count;
        return true;
    }
}
