package com.ralrolor.common.ui.views.zoom;

import android.view.MotionEvent;

/**
 * Wraps a touch event; a single pointer reads the same point for every pointer index, so only the
 * pinch form ({@link PinchMotionEvent}) reads each finger.
 */
public class WrapMotionEvent {

	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return event.getPointerCount() > 1 ? new PinchMotionEvent(event) : new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX();
	}

	public float getY(int pointerIndex) {
		return event.getY();
	}
}
