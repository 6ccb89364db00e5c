/*
 * Passes pointer indexes straight to the wrapped MotionEvent so pinch handling can read each
 * finger's coordinates.
 */
package com.ralrolor.common.ui.views.zoom;

import android.view.MotionEvent;

public class PinchMotionEvent extends WrapMotionEvent {

	PinchMotionEvent(MotionEvent event) {
		super(event);
	}

    @Override
    public float getX (int pointerIndex) {
        return event.getX(pointerIndex);
    }

    @Override
    public float getY (int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
