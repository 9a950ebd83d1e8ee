/*
 * ViewPager whose swiping can be switched off and whose page scrolls always last 400 ms on a
 * decelerating curve. The scroller is swapped in by reflection when the pager is built.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class SmoothScrollableViewPager extends ViewPager {
  private boolean scrollable = true;

  public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupScroller();
  }

  private void setupScroller() {
    try {
      Class<?> viewpager = ViewPager.class;
      // Sets ViewPager's private field named j to the fixed-duration scroller; if the field is
      // missing or cannot be set, the stack trace is printed and the pager keeps its own scroller.
      Field scroller = viewpager.getDeclaredField("j");
      scroller.setAccessible(true);
      scroller.set(this, new FixedDurationScroller(getContext()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isScrollable() {
    return scrollable;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // When not scrollable, super is skipped, so the pager neither intercepts nor handles swipes
    // while its children still receive touches.
    return scrollable && super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return scrollable && super.onTouchEvent(event);
  }

  public void setScrollable(boolean scrollable) {
    this.scrollable = scrollable;
  }

  public static class FixedDurationScroller extends Scroller {

    FixedDurationScroller(Context context) {
      super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
      // The duration argument is ignored, so every scroll started through this method takes 400
      // ms.
      super.startScroll(startX, startY, dx, dy, 400);
    }
  }
}
