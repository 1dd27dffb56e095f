package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * A row of checkable buttons (e.g. ToggleButtons, its direct children) of which exactly one is
 * checked, like a RadioGroup: checking one unchecks the others, and pressing the checked one keeps
 * it checked.
 */
public class ToggleGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ToggleGroup group, int checkedId);
    }

    private int checkedId = View.NO_ID;
    private boolean updating;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (updating) {
                return;
            }
            if (isChecked) {
                check(button.getId());
            } else if (button.getId() == checkedId) {
                updating = true;
                button.setChecked(true);
                updating = false;
            }
        }
    };

    public ToggleGroup(Context context) {
        super(context);
    }

    public ToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) child;
            button.setOnCheckedChangeListener(childListener);
            if (button.isChecked()) {
                check(button.getId());
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    public int getCheckedId() {
        return checkedId;
    }

    /**
     * Checks the button with this id and unchecks the rest. The listener hears of it only when the
     * checked button changes.
     */
    public void check(int id) {
        if (id == checkedId) {
            return;
        }
        checkedId = id;
        updating = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CompoundButton) {
                ((CompoundButton) child).setChecked(child.getId() == id);
            }
        }
        updating = false;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, id);
        }
    }
}
