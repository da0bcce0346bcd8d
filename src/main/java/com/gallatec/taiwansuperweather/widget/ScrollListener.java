package com.gallatec.taiwansuperweather.widget;

/**
 * Reports the new size first, then the previous one.
 */
public interface ScrollListener {
  void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
}
