/*
 * Animation that grows or shrinks a view's layout width from its width at construction to a
 * target, writing LayoutParams.width on each frame and requesting layout.
 */
package com.gallatec.taiwansuperweather.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewWidthAnimation extends Animation {
  private View view;
  private int startWidth, targetWidth;

  public ViewWidthAnimation(View view, int targetWidth) {
    super();
    this.view = view;
    this.targetWidth = targetWidth;
    // Read at construction, so a view that has not yet been laid out starts from 0.
    this.startWidth = view.getWidth();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Linear in interpolated time, then truncated: going from 100 to 300, time 0.5 gives 200.
    int newWidth = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
    view.getLayoutParams().width = newWidth;
    view.requestLayout();
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
