/*
 * Preference row that is a single TextView with an optional drawable on its left. Text and icon
 * are stored in fields and applied when the view is created, and the setters also update a view
 * that already exists, so they may be called before or after.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bradalin.android.foundation.R;

public class TextViewPreference extends Preference {
  private final static String TAG = TextViewPreference.class.getName();

  String content;
  Drawable icon;
  TextView text;
  
  public TextViewPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @SuppressLint("MissingSuperCall")
  @Override
  protected View onCreateView(ViewGroup parent) {
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    text = (TextView) li.inflate(R.layout.textview_preference, parent, false);
    // setCompoundDrawables uses the drawable's existing bounds, so the icon must already have
    // bounds set to be drawn.
    text.setCompoundDrawables(icon, null, null, null);
    text.setText(content);
    return text;
  }
  
  @SuppressLint("NewApi")
  @Override
  public void setIcon(Drawable icon) {
    // The icon is not passed to super, so it shows only in this TextView and not in a standard
    // icon slot.
    this.icon = icon;
    if (text != null) text.setCompoundDrawables(icon, null, null, null);
  }
  
  public void setText(String content) {
    this.content = content;
    if (text != null) text.setText(content);
  }
  
}
