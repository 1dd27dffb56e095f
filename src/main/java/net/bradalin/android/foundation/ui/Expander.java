/*
 * Static helpers that show or hide views by animating their height. expand measures the view's
 * full height at its parent's width and grows it from 0; collapse shrinks it from its measured
 * height and sets it GONE near the end. ToggleViewAnimation drives a container that holds one
 * child at a time: it opens, closes, or shrinks, swaps in a new child and grows again. Each frame
 * sets the height layout param and requests layout, and an opening animation ends at WRAP_CONTENT
 * so later content changes still resize the view.
 */
package net.bradalin.android.foundation.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Expander {
  private final static String TAG = Expander.class.getName();
  
  private Expander() {
    
  }
  
  public static void toggle(View v, int duration) {
    // Only GONE counts as hidden, so an INVISIBLE view is collapsed.
    if( v.getVisibility() == View.GONE ) {
      expand(v, duration);
    } else {
      collapse(v, duration);
    }
  }  

  public static void toggle(ViewGroup vg, View v, int duration) {

    // The constructor picks open, close or swap at call time and may already put v into vg.
    Animation a = new ToggleViewAnimation(vg, v);
        
    a.setDuration(duration);
    vg.startAnimation(a);    
  }

  public static void toggle(ViewGroup vg, View v, int duration, Animation.AnimationListener listener) {

    Animation a = new ToggleViewAnimation(vg, v);
    a.setAnimationListener(listener);
    a.setDuration(duration);
    vg.startAnimation(a);    
  }
  
  public static void expand(final View v, int duration) {
    // Exact parent width with unspecified height measures the full content height; the parent must
    // be a View whose width is already laid out.
    v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    final int targetHeight = v.getMeasuredHeight();

    // Starting at height 0 before becoming visible keeps the first frame from showing the full
    // size.
    v.getLayoutParams().height = 0;
    v.setVisibility(View.VISIBLE);
    Animation a = new Animation() {
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: targetHeight 300 at time 0.5 gives 150; from 0.99 on the height becomes
        // WRAP_CONTENT.
        v.getLayoutParams().height = interpolatedTime >= 0.99 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
        v.requestLayout();
      }

      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setDuration(duration);
    v.startAnimation(a);
  }

  public static void collapse(final View v, int duration) {
    // Uses the last measured height, so the view must already have been measured and laid out.
    final int initialHeight = v.getMeasuredHeight();

    Animation a = new Animation()
    {
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if(interpolatedTime >= 0.99){
          v.setVisibility(View.GONE);
        }else{
          v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
          v.requestLayout();
        }
      }

      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setDuration(duration);
    v.startAnimation(a);
  }
  
  private static class ToggleViewAnimation extends Animation {
    private static final int OPEN=1;
    private static final int CLOSE = 0;
    private static final int CLOSE_AND_OPEN = 2;
    
    int what;
    ViewGroup vg;
    View v;
    int viewHeight;
    boolean replace;

    public ToggleViewAnimation(ViewGroup vg, View v) {
      this.vg = vg;
      this.v = v;
      // Visible with v as first child means close; visible with other content means shrink then
      // swap; hidden means v replaces the content now, is measured, and grows from 0.
      if (vg.getVisibility() == View.VISIBLE) {        
        if (vg.getChildCount() != 0 && vg.getChildAt(0) == v) {
          what = CLOSE;
        } else {
          what = CLOSE_AND_OPEN;
          replace = true;
        }
        viewHeight = vg.getMeasuredHeight();
      } else {
        what = OPEN;
        if (vg.getChildCount() == 0 || vg.getChildAt(0) != v) {
          vg.removeAllViews();
          vg.addView(v);
        }
        vg.measure(View.MeasureSpec.makeMeasureSpec(((View)vg.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        viewHeight = vg.getMeasuredHeight();
        vg.getLayoutParams().height = 0;
        vg.setVisibility(View.VISIBLE);
      }
    }
    
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      if (OPEN == what) {
        vg.getLayoutParams().height = interpolatedTime >= 0.99 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (viewHeight * interpolatedTime);
        vg.requestLayout();
      } else if(what == CLOSE){
        if(interpolatedTime >= 0.99){
          vg.setVisibility(View.GONE);
        }else{
          vg.getLayoutParams().height = viewHeight - (int) (viewHeight * interpolatedTime);
          vg.requestLayout();
        }
      } else {
        // The first half shrinks at double speed: height 200 at time 0.25 gives 100, and 0 at 0.5.
        if (interpolatedTime < 0.5) {
          vg.getLayoutParams().height = viewHeight - (int) (viewHeight * 2 * interpolatedTime);
          vg.requestLayout();
        } else {
          // The swap happens once, on the first frame past halfway, and remeasures at vg's own
          // width because vg is already laid out.
          if (replace) {
            vg.removeAllViews();
            vg.addView(v);
            vg.measure(View.MeasureSpec.makeMeasureSpec(vg.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            viewHeight = vg.getMeasuredHeight();
            replace = false;
          }
          vg.getLayoutParams().height = interpolatedTime >= 0.99 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (viewHeight * 2 * (interpolatedTime - 0.5));
          vg.requestLayout();
        }
      }
    }

    public boolean willChangeBounds() {
      return true;
    }
  }
}
