/*
 * Preference row made only of a button, inflated from button_preference and labelled with the XML
 * title attribute. A click listener can be set before or after the view exists: it is stored for
 * onCreateView and also applied at once to a button already created.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.bradalin.android.foundation.R;

public class ButtonPreference extends Preference {
  private final static String TAG = ButtonPreference.class.getName();

  String title;
  Button button;
  View.OnClickListener onClickListener;
  
  public ButtonPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Index 0 of the TypedArray matches the only entry in attrset; recycle releases it once the
    // title is read.
    int[] attrset = new int[] {android.R.attr.title};
    TypedArray prefArr = context.obtainStyledAttributes(attrs, attrset);
    title = prefArr.getString(0);    
    prefArr.recycle();
  }

  @SuppressLint("MissingSuperCall")
  @Override
  protected View onCreateView(ViewGroup parent) {
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The inflated button replaces the standard preference layout, which is why super is not
    // called; the field holds the latest button created.
    button = (Button) li.inflate(R.layout.button_preference, parent, false);
    button.setText(title);
    button.setOnClickListener(onClickListener);
    return button;
  }
  
  public void setOnClickListener(View.OnClickListener listener) 
  {
    onClickListener = listener;
    if (button != null) button.setOnClickListener(listener);
  }
  
}
