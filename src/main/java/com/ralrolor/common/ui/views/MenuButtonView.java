/*
 * Draws a draggable menu button bitmap and toggles the toolbar's main menu when it is tapped.
 * Touches are claimed only while the view is active and the finger is on the button or already
 * dragging it. Down, move and up then update the shared position, offset and pressed state in that
 * order. setToolbar must be called before a tap ends or updateOrientation runs, since both use the
 * toolbar.
 */
package com.ralrolor.common.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralrolor.common.R;

public class MenuButtonView extends LinearLayout {

	private boolean isActive = false;
	/**
	 * Half-side in pixels of the box around the down point; an up event inside it counts as a tap.
	 */
	private final static float CLICK_RADIUS = 10;

	private final PointF downPoint = new PointF();
	private boolean isFingerDown = false;

	private Bitmap menuButtonPassive;
	private Bitmap menuButtonPressed;
	private Bitmap menuButtonCurrent;
	private float x;
	private float y;
	/**
	 * Finger position relative to the button centre, captured on down so that dragging keeps the
	 * same spot of the button under the finger.
	 */
	private float  touchOffsetY, touchOffsetX;

	private ToolbarView toolbar;

	public MenuButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.menuButtonPassive = BitmapFactory.decodeResource( this.getResources(), R.drawable.menu_button_only_passive);
		this.menuButtonPressed = BitmapFactory.decodeResource( this.getResources(), R.drawable.menu_button_only_pressed);
		this.menuButtonCurrent = menuButtonPassive;

		x = ((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getWidth() - menuButtonPassive.getWidth();
		y = 0;
		touchOffsetY = 0;
		touchOffsetX = 0;

		// LinearLayout skips drawing by default, so draw would not be called without this.
		setWillNotDraw(false);
	}

	@Override
	public void draw(Canvas canvas) {
		if (isActive) {
			canvas.drawBitmap(menuButtonCurrent, x, y, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (isActive) {
			// Once a drag has started, events are kept even when the finger leaves the hit box;
			// returning false otherwise lets the event pass on.
			result = checkFingerInTool(event) || isFingerDown;
			if (result) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						menuButtonCurrent = menuButtonPressed;
						downPoint.set(event.getX(), event.getY());
						// Example: with the button at x 100 and 40 wide, a finger at 130 gives an
						// offset of 130 - 20 - 100 = 10, and a move to 150 then puts x at 150 - 20
						// - 10 = 120.
						touchOffsetX = event.getX() - menuButtonPassive.getWidth() / 2.0f - x;
						touchOffsetY = event.getY() - menuButtonPassive.getHeight() / 2.0f - y;
						isFingerDown = true;
						break;
					case MotionEvent.ACTION_MOVE:
						x = event.getX() - menuButtonPassive.getWidth() / 2.0f - touchOffsetX;
						y = event.getY() - menuButtonPassive.getHeight() / 2.0f - touchOffsetY;
						invalidate();
						break;
					case MotionEvent.ACTION_UP:
						menuButtonCurrent = menuButtonPassive;
						// The bounds are strict, so with a radius of 10 a release exactly 10
						// pixels from the down point is not a tap.
						if ((downPoint.x + CLICK_RADIUS > event.getX())
								&& (downPoint.x - CLICK_RADIUS < event.getX())
								&& (downPoint.y + CLICK_RADIUS > event.getY())
								&& (downPoint.y - CLICK_RADIUS < event.getY())) {
							if (toolbar.isMainMenuShown()) {
								toolbar.hideMainMenu();
							} else {
								toolbar.showMainMenu();
							}
						}
						isFingerDown = false;
						invalidate();
						break;
					default:
						break;

				}
			}
		}
		return result;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setToolbar(ToolbarView toolbar) {
		this.toolbar = toolbar;
	}

	/**
	 * Pulls the button back on screen after the display size changes, placing it just above the
	 * toolbar's extended keyboard if its top lies below that line, and against the right edge if
	 * it is past the display width.
	 */
	public void updateOrientation() {
		Display display = ((Activity) getContext()).getWindow().getWindowManager().getDefaultDisplay();
		if (display.getHeight() - y - toolbar.getExtendedKeyboardHeight() < 0) {
			y =  - toolbar.getExtendedKeyboardHeight() + display.getHeight() - menuButtonPassive.getHeight();
		}
		if (display.getWidth() - x < 0) {
			x =  display.getWidth() - menuButtonPassive.getWidth();
		}
	}

	/**
	 * The hit box reaches 5 pixels beyond the left and top edges but stops at the right and bottom
	 * edges.
	 */
	private boolean checkFingerInTool(MotionEvent event) {
		Log.d("RemoteRipple.", "checkFingerInTool");
		float maxX = x + menuButtonPassive.getWidth();
		float maxY = y + menuButtonPassive.getHeight();
		float offset = 5;
		return (event.getX() > x - offset && event.getX() < maxX)
				&& (event.getY() > y - offset && event.getY() < maxY);
	}

}
