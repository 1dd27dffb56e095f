/*
 * Transparent-styled dialog whose only content is a spinning MaterialProgressDrawable in the app's
 * primary colours, set up and started in onCreate when the dialog is first created.
 */
package net.bradalin.android.foundation.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import net.bradalin.android.foundation.R;

public class MinimalProgressDialog extends Dialog {

  public MinimalProgressDialog(Activity activity) {
    super(activity, R.style.TransparentDialog);
  }
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dlg_progress);
    ImageView v = (ImageView) findViewById(R.id.progress);
    
    MaterialProgressDrawable d = new MaterialProgressDrawable(getContext(), v);
    d.setColorSchemeColors(getContext().getResources().getColor(R.color.bradalin_primary), getContext().getResources().getColor(R.color.bradalin_primary_dark));
    d.updateSizes(MaterialProgressDrawable.LARGE);
    // No colour filter, a transparent background and full alpha leave only the spinner's own
    // colours visible.
    d.setColorFilter(null);
    d.setBackgroundColor(Color.TRANSPARENT);
    d.setAlpha(255);
    d.start();
    
    v.setBackgroundColor(Color.TRANSPARENT);
    // CENTER keeps the drawable at its own size rather than scaling it to the ImageView.
    v.setScaleType(ImageView.ScaleType.CENTER);
    v.setImageDrawable(d);
  }
}
