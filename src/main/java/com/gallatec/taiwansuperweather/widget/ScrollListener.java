package com.gallatec.taiwansuperweather.widget;

/**
 * Reports the new scroll position first, then the previous one.
 */
public interface ScrollListener {
  void onScrolled(int x, int y, int oldX, int oldY);
}
