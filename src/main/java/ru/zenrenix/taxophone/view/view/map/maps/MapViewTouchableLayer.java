/*
 * Sits over the map and turns touches into taps, long presses and forwarded events for a
 * MapTouchListener. Without long press, every event is forwarded. With it, forwarding waits while
 * a 1000 ms timer runs; leaving a 20 px slop cancels the timer and forwarding resumes with a
 * synthetic ACTION_DOWN. A quick, still release becomes onTap, and a fired long press mutes the
 * rest of the gesture until the next down.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import screen.ScreenUtils;

public class MapViewTouchableLayer extends BaseView {

	/**
	 * Read once at class load, so isInEdgeZone never sees later width changes.
	 */
	private final static int screenWidth = ScreenUtils.getScreenWidth();

	private View touchView;

	private MapTouchListener listener;
	private boolean mapInteractionEnabled;
	private boolean longPressable;
	private boolean longPressPending;
	private Handler longPressHandler;
	private Runnable longPressRunnable;
	private boolean longPressFired;

	// Tap state
	private long downTime = -1;
	/**
	 * Reset to -1 after release; isWithinTapSlop treats 0 in either coordinate as always within
	 * slop.
	 */
	private double downX;
	private double downY;

	// Action dispatch state
	private int lastAction = -1;
	private boolean downDispatched;
	/**
	 * Set once pointer 1's real POINTER_DOWN passes, so no synthetic one is added after it.
	 */
	private boolean secondaryPointerDown;

	public interface MapTouchListener {
		void onTap(MotionEvent event);
		void onTouchForwarded(MotionEvent event);
		void onLongPress(MotionEvent event);
	}

	public MapViewTouchableLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	@Override
	public void onViewReady() {
		if (isInitialized())
			attachTouchListener();
	}

	private void attachTouchListener() {
		touchView.setOnTouchListener((v, event) -> onTouch(v, event));
	}

	private boolean onTouch(View v, MotionEvent event) {
		if (mapInteractionEnabled) {
			if (longPressable) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						longPressFired = false;
						downDispatched = false;
						secondaryPointerDown = false;
						downX = event.getX();
						downY = event.getY();
						handleMove(event);
						break;

					case MotionEvent.ACTION_MOVE:
						handleMove(event);
						break;

					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						cancelLongPress();
						// A tap returns at once, skipping forwarding, performClick and the
						// lastAction update.
						boolean tapped = handleTapUp(event);
						downX = -1;
						downY = -1;
						if (tapped)
							return true;
						break;
				}
				// Example: down at (100,100), move to (125,100); dx is 25, past 20, so the timer
				// is cancelled, a synthetic DOWN with the move's coordinates is forwarded, then
				// the move.
				if (!isLongPressPending() && !longPressFired) {
					if (!downDispatched) {
						downDispatched = true;
						int origAction = event.getAction();
						event.setAction(MotionEvent.ACTION_DOWN);
						dispatchToListener(event);
						event.setAction(origAction);
					}
					// Second pointer (index 1) went down
					if (event.getAction() == (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT))) {
						secondaryPointerDown = true;
					} else if (event.getPointerCount() > 1 && !secondaryPointerDown) {
						int origAction = event.getAction();
						event.setAction(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
						dispatchToListener(event);
						event.setAction(origAction);
					}
					dispatchToListener(event);
				}
			} else {
				dispatchToListener(event);
			}
		}
		// Runs even with interaction disabled; every event is consumed.
		v.performClick();
		lastAction = event.getAction();
		return true;
	}

	private void dispatchToListener(MotionEvent event) {
		if (listener != null)
			listener.onTouchForwarded(event);
	}

	@Override
	public void cancelLongPress() {
		super.cancelLongPress();
		if (longPressHandler != null && longPressRunnable != null) {
			longPressHandler.removeCallbacks(longPressRunnable);
			longPressHandler = null;
			longPressRunnable = null;
		}
		longPressPending = false;
	}

	/**
	 * Later moves within slop keep the first timer and its copied event.
	 */
	private void scheduleLongPress(MotionEvent event) {
		if (longPressHandler == null && longPressRunnable == null) {
			longPressPending = true;
			longPressHandler = new Handler();
			MotionEvent copy = MotionEvent.obtain(event);
			longPressRunnable = () -> fireLongPress(copy);
			longPressHandler.postDelayed(longPressRunnable, 1000);
		}
	}

	private void handleMove(MotionEvent event) {
		if (!isWithinTapSlop(event))
			cancelLongPress();
		else
			scheduleLongPress(event);
	}

	private void fireLongPress(MotionEvent event) {
		// Needs the timer uncancelled and a one-pointer event; the fields are cleared either way
		// so another timer can start.
		if (longPressPending && listener != null && event.getPointerCount() == 1) {
			listener.onLongPress(event);
			longPressFired = true;
		}
		longPressHandler = null;
		longPressRunnable = null;
		longPressPending = false;
	}

	private boolean handleTapUp(MotionEvent event) {
		// E.g. release 150 ms after down, 10 px away, one pointer: a tap. Released 250 ms after
		// down or 20 px away: not a tap.
		boolean tap = System.currentTimeMillis() - downTime <= 200;
		boolean check_X_Y = Math.abs(downX - event.getX()) < 20 && Math.abs(downY - event.getY()) < 20 && event.getPointerCount() == 1;
		if (tap && check_X_Y) {
			if (listener != null)
				listener.onTap(event);
			return true;
		}
		return false;
	}

	private boolean isWithinTapSlop(MotionEvent event) {
		if (downX == 0 || downY == 0)
			return true;
		double dx = Math.abs(downX - event.getX());
		double dy = Math.abs(downY - event.getY());
		return dx < 20 && dy < 20 && event.getPointerCount() == 1;
	}

	public boolean isLongPressPending() {
		return longPressHandler != null && longPressRunnable != null;
	}

	public boolean wasLongPressFired() {
		return longPressFired;
	}

	/**
	 * lastAction is not updated after a tap, so this detects a gesture cancelled right after its
	 * down.
	 */
	public boolean isCancelAfterDown(MotionEvent event) {
		return lastAction == MotionEvent.ACTION_DOWN
				&& event.getAction() == MotionEvent.ACTION_CANCEL;
	}

	public boolean isInEdgeZone(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return false;
		// API 29 and up only. E.g. on a 1080 px screen, raw x 1010 is 70 px from the right edge,
		// inside the 80 px zone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			float rawX = event.getRawX();
			float distanceFromRight = screenWidth - rawX;
			return rawX < 80F || distanceFromRight < 80F;
		}
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		cancelLongPress();
		super.onDetachedFromWindow();
	}

	public void setListener(MapTouchListener listener) {
		this.listener = listener;
	}

	public void setLongPressable(boolean longPressable) {
		this.longPressable = longPressable;
	}

	public void setMapUserInteractionEnabled(boolean mapUserInteractionEnabled) {
		// The interactable resource, when true, forces interaction on whatever the argument.
		this.mapInteractionEnabled = mapUserInteractionEnabled || getResources().getBoolean(R.bool.interactable);
	}

	public void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
		this.touchView = findViewById(R.id.map_view_touchable_layer);
	}

}
