package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView with pull-to-refresh: pulling down from the top of the list by more than a trigger
 * distance and letting go shows a spinner over the top of the list and calls the
 * OnRefreshListener. The spinner turns until setRefreshing(false).
 */
public class RefreshingListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int TRIGGER_DP = 64;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float startY = -1;
    private float pull;
    private MaterialProgressDrawable spinner;
    private int trigger;

    public RefreshingListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        spinner = new MaterialProgressDrawable(context, this);
        spinner.updateSizes(MaterialProgressDrawable.DEFAULT);
        spinner.setCallback(this);
        trigger = (int) (TRIGGER_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            spinner.start();
        } else {
            spinner.stop();
        }
        invalidate();
    }

    private boolean atTop() {
        return getChildCount() == 0
            || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = atTop() ? ev.getY() : -1;
                pull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY < 0 && atTop()) {
                    startY = ev.getY();
                }
                if (startY >= 0 && !refreshing) {
                    pull = Math.max(0, ev.getY() - startY);
                    // While pulling, the arc grows with the pull distance.
                    float progress = Math.min(1, pull / trigger);
                    spinner.setStartEndTrim(0, 0.8f * progress);
                    spinner.setProgressRotation(0.5f * progress);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!refreshing && pull >= trigger) {
                    setRefreshing(true);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                pull = 0;
                invalidate();
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (refreshing || pull > 0) {
            int size = spinner.getIntrinsicWidth();
            float progress = refreshing ? 1 : Math.min(1, pull / trigger);
            int left = (getWidth() - size) / 2;
            int top = (int) (progress * size) - size / 2;
            spinner.setBounds(left, top, left + size, top + size);
            spinner.draw(canvas);
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        return who == spinner || super.verifyDrawable(who);
    }
}
