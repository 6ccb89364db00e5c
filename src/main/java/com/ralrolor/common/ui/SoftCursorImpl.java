/*
 * Software cursor that hands position changes to a CursorView by posting to that view. The two
 * reusable runnables read the inherited x and y when they run, so several posts made before they
 * run all show the newest position. The latest cursor image pixels are kept for the view to read.
 */
package com.ralrolor.common.ui;

import com.ralrolor.common.ui.views.CursorView;
import com.ralrolor.drawing.SoftCursor;

public class SoftCursorImpl extends SoftCursor {
	private int[] cursorPixels;
	/**
	 * Moves the cursor tool view rather than the cursor itself.
	 */
	private Runnable updateCursorToolPositionRunnable = new Runnable() {
        @Override
        public void run() {
            cursorView.updateCursorToolPosition(x, y);
        }
    };
	private Runnable updateCursorPositionRunnable = new Runnable() {
        @Override
        public void run() {
            cursorView.updateCursorPosition(x, y);
        }
    };
	private CursorView cursorView;

	public SoftCursorImpl(CursorView cursorView) {
		super(0, 0, 0, 0);
		this.cursorView = cursorView;
	}

	@Override
	protected void createNewCursorImage(int[] cursorPixels, int hotX, int hotY, int width, int height) {
		// Only the array reference is stored; the hotspot and size arguments are not used here.
		this.cursorPixels = cursorPixels;
	}

	@Override
	public void updatePosition(int x, int y) {
		super.updatePosition(x, y);
		cursorView.post(updateCursorPositionRunnable);
	}

	public void updatePosition() {
		cursorView.post(updateCursorPositionRunnable);
	}

	/**
	 * Posts the cursor move first and then the tool move, so both views follow the same
	 * coordinates.
	 */
	public void updatePositionWithKeyboard() {
		updatePosition();
		cursorView.post(updateCursorToolPositionRunnable);
	}

	/**
	 * Update position of the cursor w/o refreshing the cursor view.
	 */
	public void updatePositionLazy(int x, int y) {
		super.updatePosition(x, y);
	}

	public int[] getCursorPixels() {
		return cursorPixels;
	}

	public int getHotX() {
		return hotX;
	}

	public int getHotY() {
		return hotY;
	}
}
