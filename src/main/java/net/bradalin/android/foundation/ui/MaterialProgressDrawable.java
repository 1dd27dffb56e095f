package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The support library's spinning arc drawable, sized for an ImageView: its intrinsic size is the
 * ring's diameter, so WRAP_CONTENT views show it.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {

    public MaterialProgressDrawable(Context context, View parent) {
        super(context);
    }

    /**
     * LARGE is the large ring, DEFAULT the default one.
     */
    public void updateSizes(int size) {
        setStyle(size == 0 ? LARGE : DEFAULT);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(2 * (getCenterRadius() + getStrokeWidth()));
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }
}
