package com.ralrolor.common.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.ViewerMode;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.common.utils.Utils;

/**
 * The most of "cursor tool" tricks is here.
 * <br/><br/>
 * Here we draw remote cursor in a correct position and
 * all buttons of the toolbar.
 *
 */
public class CursorView extends LinearLayout {

    private static final long HIDING_ANIMATION_DURATION = 300;
    /**
     * bitmap of remote cursor
     */
    private Bitmap cursorBitmap;
    /**
     * Look of the cursor tool when it is inactive
     */
    private Bitmap cursorToolInactiveBitmap;
    /**
     * Look of the cursor tool with buttons around when it is active
     */
    private Bitmap cursorToolActiveBitmap;
    /**
     * Look of the cursor tool in View Only mode
     */
    private Bitmap cursorToolViewOnlyBitmap;
    /**
     * pixels of remote cursor
     */
    private int[] pixels;
    /**
     * pixels of remote cursor from previous draw()
     */
    private int[] lastPixels;
    /**
     * Cursor horizontal coordinates
     */
    private float cursorX;
    /**
     * Cursor vertical coordinates
     */
    private float cursorY;
    /**
     * Cursor horizontal parallax
     */
    private float cursorParallaxX;
    /**
     * Cursor vertical parallax
     */
    private float cursorParallaxY;
    /**
     * Cursor horizontal hotspot
     */
    private int hotX;
    /**
     * Cursor vertical hotspot
     */
    private int hotY;
    /**
     * Remote cursor width
     */
    private int width;
    /**
     * Remote cursor height
     */
    private int height;
    private DesktopImageView desktopView;
    /**
     * Left mouse button look
     */
    private Bitmap leftButton;
    /**
     * Middle mouse button look
     */
    private Bitmap middleButton;
    /**
     * Right mouse button look
     */
    private Bitmap rightButton;
    private boolean caught = false;
    private float[] matrixValues;
    /**
     * Left mouse button look when pressed
     */
    private Bitmap leftButtonPressed;
    /**
     * Middle mouse button look when pressed
     */
    private Bitmap middleButtonPressed;
    /**
     * Right mouse button look when pressed
     */
    private Bitmap rightButtonPressed;
    private RectF leftButtonRect;
    private RectF middleButtonRect;
    private RectF rightButtonRect;
    /**
     * Left mouse button current look. Changed dynamically.
     */
    private Bitmap leftButtonCurrent;
    /**
     * Middle mouse button current look. Changed dynamically.
     */
    private Bitmap middleButtonCurrent;
    /**
     * Right mouse button current look. Changed dynamically.
     */
    private Bitmap rightButtonCurrent;
    private ToolbarView toolbar;
    /**
     * container for scroller buttons
     */
    private LinearLayout scrollerLayout;
    private boolean isScrolling;
    private float touchOffsetX;
    private float touchOffsetY;
    private float scrollerYPadding;
    /**
     * Here we simulate mouse wheel scrolling. Called on "Up" scroller button pressing.
     */
    private Runnable wheelUpRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run sends one wheel click and posts the next one 800 ms later, so the UI thread
            // stays free while the button is held; the loop stops once ACTION_UP clears
            // isScrolling.
            desktopView.click(Connection.WHEEL_UP);
            if (isScrolling) {
                postDelayed(wheelUpRunnable, 800);
            }
        }
    };
    /**
     * Here we simulate mouse wheel scrolling. Called on "Down" scroller button pressing.
     */
    private Runnable wheelDownRunnable = new Runnable() {
        @Override
        public void run() {
            desktopView.click(Connection.WHEEL_DOWN);
            if (isScrolling) {
                postDelayed(wheelDownRunnable, 800);
            }
        }
    };
    private final float CIRCLE_LEFT_PADDING;
    private final float CIRCLE_TOP_PADDING;
    private static final float SCROLLER_X_PADDING = 10;
    /**
     * Tool view in inactive/active state
     */
    private Bitmap cursorToolCurrentBitmap;
    /**
     * Tool left and top corner position. Changed dynamically.
     */
    private float x;
    private float y;
    /**
     * Remember down point to distinguish to hide or show toolbar
     */
    private final Point downPoint;
    private boolean isShowCircle = true;
    /**
     * Are the toolbar buttons around the cursor tool shown. Changed dynamically.
     */
    private boolean isShowToolbar = false;
    /**
     * Is finger in mouse buttons to send to remote host. Changed dynamically
     */
    private boolean isFingerInMouseButtons = false;
    /**
     * Primitive flag to hide toolbar when tapping near it and buttons.
     * Changed dynamically.
     */
    private boolean canHideByTap = false;

    /**
     * Is the mouse tool currently visible
     */
    private boolean isMouseToolVisible = true;
    private AlphaAnimation hidingAnimation;
    private AlphaAnimation showingAnimation;
    private MenuButtonView menuButtonView;
    private Bitmap viewOnlyButton;
    private Bitmap viewOnlyButtonPressed;
    private Bitmap keyboardButton;
    private Bitmap keyboardButtonPressed;
    private Bitmap keyboardButtonPassive;
    private Bitmap menuButton;
    private Bitmap menuButtonPressed;
    private RectF viewOnlyButtonRect;
    private RectF keyboardButtonRect;
    private RectF menuButtonRect;
    private Bitmap viewOnlyButtonCurrent;
    private Bitmap keyboardButtonCurrent;
    private Bitmap menuButtonCurrent;
    private View scroller;

    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        cursorToolInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_tool_inactive);
        cursorToolActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_tool);
        cursorToolViewOnlyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_tool_view_only);

        leftButton = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_left);
        middleButton = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_middle);
        rightButton = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_right);
        leftButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_left_pressed);
        middleButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_middle_pressed);
        rightButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_right_pressed);

        viewOnlyButton = BitmapFactory.decodeResource(getResources(), R.drawable.view_only_button);
        viewOnlyButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.view_only_button_pressed);
        keyboardButton = BitmapFactory.decodeResource(getResources(), R.drawable.keyboard_button);
        keyboardButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.keyboard_button_pressed);
        keyboardButtonPassive = BitmapFactory.decodeResource(getResources(), R.drawable.keyboard_button_passive);
        menuButton = BitmapFactory.decodeResource(getResources(), R.drawable.main_menu_button);
        menuButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.main_menu_button_pressed);


        leftButtonRect = new RectF(0, 0, leftButton.getWidth() + 0, leftButton.getHeight() + 0);
        middleButtonRect = new RectF(leftButtonRect.width() + 0, 0, leftButtonRect.width() + 0 +
                middleButton.getWidth(), middleButton.getHeight() + 0);
        rightButtonRect = new RectF(leftButtonRect.width() + 0 + middleButtonRect.width(), 0,
                leftButtonRect.width() + 0 + middleButtonRect.width() +
                        rightButton.getWidth(), rightButton.getHeight() + 0);
        viewOnlyButtonRect = new RectF(0, leftButtonRect.height() + 0 + cursorToolActiveBitmap.getHeight(),
                viewOnlyButton.getWidth(), leftButtonRect.height() + 0 + cursorToolActiveBitmap.getHeight() + viewOnlyButton.getHeight());
        keyboardButtonRect = new RectF(viewOnlyButtonRect.width() + 0, viewOnlyButtonRect.top,
                viewOnlyButtonRect.width() + 0 + keyboardButton.getWidth(), viewOnlyButtonRect.top + keyboardButton.getHeight());
        menuButtonRect = new RectF(viewOnlyButtonRect.width() + 0 + keyboardButtonRect.width(), viewOnlyButtonRect.top,
                viewOnlyButtonRect.width() + 0 + keyboardButtonRect.width() + menuButton.getWidth(), viewOnlyButtonRect.top + menuButton.getHeight());
        makeMouseNotPressed();
        viewOnlyButtonCurrent = viewOnlyButton;
        keyboardButtonCurrent = keyboardButton;
        menuButtonCurrent = menuButton;

        CIRCLE_LEFT_PADDING = 0;
        // The circle is drawn below the row of mouse buttons, so its vertical offset is the
        // pressed-button height.
        CIRCLE_TOP_PADDING = leftButtonPressed.getHeight();
        cursorToolCurrentBitmap = cursorToolInactiveBitmap;
        downPoint = new Point();
        hidingAnimation = new AlphaAnimation(1, 0);
        hidingAnimation.setDuration(HIDING_ANIMATION_DURATION);
        showingAnimation = new AlphaAnimation(0, 1);
        showingAnimation.setDuration(HIDING_ANIMATION_DURATION);
    }

    /**
     * Here we draw remote cursor in a proper position and
     * all buttons of the toolbar.
     *
     * @param canvas Canvas
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The remote cursor is scaled by screen density against a base of 200 dpi, so at 400
        // dpi a 16x16 cursor is drawn as 32x32, and at 100 dpi it becomes 8x8.
        float factor = DataDelegate.dpi / 200.0f;
        // The identity check on lastPixels means a new bitmap is only built when a different array
        // is passed to updateCursorPixels; refilling the same array in place keeps the old
        // picture.
        if (pixels != null && pixels.length > 0 && lastPixels != pixels) {
            cursorBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            cursorBitmap = Bitmap.createScaledBitmap(cursorBitmap, (int) (width * factor), (int) (height * factor), true);
            lastPixels = pixels;
        }
        if (cursorBitmap != null) {
            // The parallax offset is added on top of the stored position so a drag can move the
            // picture without committing the position; the hotspot, scaled like the picture, is
            // subtracted so the hotspot pixel, not the top-left corner, lands on the cursor point.
            canvas.drawBitmap(cursorBitmap, cursorX + cursorParallaxX - hotX * factor,
                    cursorY + cursorParallaxY - hotY * factor, null);
        }
        if (isMouseToolVisible) {
            if (isShowToolbar) {
                // View Only mode draws its own tool picture without the mouse buttons
                if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
                    canvas.drawBitmap(cursorToolViewOnlyBitmap, x, y, null);
                } else {
                    canvas.drawBitmap(leftButtonCurrent, x + leftButtonRect.left, y + leftButtonRect.top, null);
                    canvas.drawBitmap(middleButtonCurrent, x + middleButtonRect.left, y + middleButtonRect.top, null);
                    canvas.drawBitmap(rightButtonCurrent, x + rightButtonRect.left, y + rightButtonRect.top, null);
                    canvas.drawBitmap(cursorToolCurrentBitmap, x + CIRCLE_LEFT_PADDING, y + CIRCLE_TOP_PADDING, null);
                }
                canvas.drawBitmap(viewOnlyButtonCurrent, x + viewOnlyButtonRect.left, y + viewOnlyButtonRect.top, null);
                canvas.drawBitmap(keyboardButtonCurrent, x + keyboardButtonRect.left, y + keyboardButtonRect.top, null);
                canvas.drawBitmap(menuButtonCurrent, x + menuButtonRect.left, y + menuButtonRect.top, null);
            } else if (isShowCircle) {
                canvas.drawBitmap(cursorToolInactiveBitmap, x, y, null);
            }
        }
    }

    /**
     * Update remote cursor picture parameters.
     * They usually sent to the client from a server
     *
     * @param pixels
     * @param width
     * @param height
     * @param hotX
     * @param hotY
     */
    public void updateCursorPixels(int[] pixels, int width, int height, int hotX, int hotY) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.hotX = hotX;
        this.hotY = hotY;
        invalidate();
    }

    /**
     * Handle finger(s) moving on remote cursor tool
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ignore touches while the mouse tool is hidden
        if (!isMouseToolVisible) return false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                toolbar.clearText();
                caught = checkFingerInTool(event);
                if (isShowToolbar) {
                    downPoint.set((int) x, (int) y);
                    isFingerInMouseButtons = checkFingerInMouseButtons(event);
                    canHideByTap = true;
                } else {
                    canHideByTap = false;
                }
                activateToolbar(caught);
                if (caught) {
                    // The offset between the finger and the circle centre is kept so a drag does
                    // not make the tool jump to centre under the finger.
                    touchOffsetX = event.getX() - (CIRCLE_LEFT_PADDING + cursorToolCurrentBitmap.getWidth() / 2.0f) - x;
                    touchOffsetY = event.getY() - (CIRCLE_TOP_PADDING + cursorToolCurrentBitmap.getHeight() / 2.0f) - y;
                }
                // A touch anywhere except inside the menu button closes the main menu.
                if (!(event.getX() > x + menuButtonRect.left && event.getX() < x + menuButtonRect.right
                        && event.getY() > y + menuButtonRect.top && event.getY() < y + menuButtonRect.bottom)) {
                    toolbar.hideMainMenu();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d("Two Mouse Buttons", "ACTION_POINTER_DOWN");
                checkSecondFingerInMouseButtons(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (caught) {
                    // The new tool origin keeps the same finger-to-centre offset that was recorded
                    // on ACTION_DOWN.
                    x = event.getX() - (CIRCLE_LEFT_PADDING + cursorToolCurrentBitmap.getWidth() / 2.0f) - touchOffsetX;
                    y = event.getY() - (CIRCLE_TOP_PADDING + cursorToolCurrentBitmap.getHeight() / 2.0f) - touchOffsetY;
                    // In View Only mode the tool still moves, but the remote pointer and the local
                    // cursor picture stay where they are.
                    if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                        desktopView.updateCoordinates(x, y);
                        updateCursorPositionOnly(x, y);
                    }
                    if (event.getX() > x + menuButtonRect.left && event.getX() < x + menuButtonRect.right
                            && event.getY() > y + menuButtonRect.top && event.getY() < y + menuButtonRect.bottom) {
                        menuButtonCurrent = menuButtonPressed;
                        // The menu button shows as pressed only while the tool has moved less than
                        // 5 pixels from where the touch started, so dragging over it does not look
                        // like a tap.
                        if (downPoint.x + 5 > x && downPoint.x - 5 < x &&
                                downPoint.y + 5 > y && downPoint.y - 5 < y) {
                            menuButtonCurrent = menuButtonPressed;
                        } else {
                            menuButtonCurrent = menuButton;
                        }
                    }
                    if (!desktopView.isScreenLocked()) {
                        // Both the top-left and bottom-right corners of the tool are passed so the
                        // desktop scrolls when either edge reaches a border.
                        desktopView.scrollForAdvancedMode(x, y);
                        desktopView.scrollForAdvancedMode(x + cursorToolInactiveBitmap.getWidth(), y + cursorToolInactiveBitmap.getHeight());
                    }
                    updateScrollerPosition();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                menuButtonCurrent = menuButton;
                if (isShowToolbar) {
                    // Held mouse buttons are released on every finger lift while the toolbar is
                    // shown, so a hold never outlives the gesture.
                    if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) desktopView.releaseHeldButtons();
                    makeMouseNotPressed();
                    // The toolbar is hidden by a tap only when the finger did not press a mouse or
                    // toolbar button, the toolbar was already shown on ACTION_DOWN, and the tool
                    // moved less than 5 pixels.
                    if (!isFingerInMouseButtons && !checkFingerInToolbar(event) && canHideByTap) {
                        if (downPoint.x + 5 > x && downPoint.x - 5 < x &&
                                downPoint.y + 5 > y && downPoint.y - 5 < y) {
                            activateToolbar(false);
                        }
                    }
                }
                // validate levels
                if (x < 0) {
                    x = 0;
                } else if (x > getWidth() - cursorToolInactiveBitmap.getWidth()) {
                    x = getWidth() - cursorToolInactiveBitmap.getWidth();
                }
                if (y < 0) {
                    y = 0;
                } else if (y > getHeight() - cursorToolInactiveBitmap.getHeight() - desktopView.getKeyboardHeight()) {
                    y = getHeight() - cursorToolInactiveBitmap.getHeight() -
                            desktopView.getKeyboardHeight();
                }
                updateScrollerPosition();
                invalidate();
        }
        // Touches are consumed only when they started on the tool, so other touches fall through
        // to the views below.
        return caught;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    /**
     * Update scroller's layout parameters if it's visible
     */
    private void updateScrollerPosition() {
        float scrollerX = x + cursorToolCurrentBitmap.getWidth() + SCROLLER_X_PADDING;
        float scrollerY = y + scrollerYPadding;
        updateScrollerPosition(scrollerX, scrollerY);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateScrollerPosition(float scrollerX, float scrollerY) {
        // View.setX and setY exist from API 11; older systems fall back to moving the scroller
        // with padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            scrollerLayout.setX(scrollerX);
            scrollerLayout.setY(scrollerY);
        } else {
            scrollerLayout.setPadding((int) scrollerX, (int) scrollerY, 0, 0);
        }
    }

    /**
     * Get a reference to the Remote Ripple visual component to know what is shown there now.
     *
     * @param desktopImageView
     */
    public void setDesktopView(DesktopImageView desktopImageView) {
        desktopView = desktopImageView;
    }

    /**
     * Set conversion matrix of Remote Ripple visual component to set the Cursor View the same proper scale and offset.
     *
     * @param matrixValues
     */
    public void setMatrixValues(float[] matrixValues) {
        this.matrixValues = matrixValues;
    }

    /**
     * Set Toolbar reference
     *
     * @param toolbar
     */
    public void setToolbar(ToolbarView toolbar, LinearLayout scrollerLayout) {
        this.toolbar = toolbar;
        final View topScrollBtn = scrollerLayout.findViewById(R.id.top_scroll_btn);
        final View bottomScrollBtn = scrollerLayout.findViewById(R.id.bottom_scroll_btn);
        scroller = scrollerLayout.findViewById(R.id.big_scroll);
        this.scrollerLayout = scrollerLayout;
        scrollerLayout.setVisibility(GONE);
        toolbar.setVisibility(GONE);
        menuButtonView.setToolbar(toolbar);
        View topScrollBtnWrapper = scrollerLayout.findViewById(R.id.top_scroll_btn_wrapper);
        View bigScrollWrapper = scrollerLayout.findViewById(R.id.big_scroll_wrapper);
        View bottomScrollBtnWrapper = scrollerLayout.findViewById(R.id.bottom_scroll_btn_wrapper);
        // Vertical padding that centres the three scroller parts against the inactive circle; it
        // uses layout-param heights, so those must be fixed sizes, not wrap or match constants.
        scrollerYPadding = (cursorToolInactiveBitmap.getHeight()
                - (topScrollBtnWrapper.getLayoutParams().height
                + bigScrollWrapper.getLayoutParams().height
                + bottomScrollBtnWrapper.getLayoutParams().height)) / 2;

        scroller.setOnTouchListener(new OnTouchListener() {
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                checkToolInVisibleFrame();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        startY = event.getY();
                        scroller.setPressed(false);
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        if (!scroller.isPressed()) {
                            scroller.setPressed(true);
                        }
                        // Every 20 pixels of drag on the big scroller sends one wheel click:
                        // downward drag scrolls down, upward scrolls up, and the start point resets
                        // so a long drag sends repeated clicks.
                        if (event.getY() - startY > 20) {
                            startY = event.getY();
                            desktopView.click(Connection.WHEEL_DOWN);
                        } else if (event.getY() - startY < -20) {
                            startY = event.getY();
                            desktopView.click(Connection.WHEEL_UP);
                        }
                        break;
                    }
                }
                return true;
            }
        });
        topScrollBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isScrolling = true;
                        post(wheelUpRunnable);
                        break;
                    case MotionEvent.ACTION_UP:
                        isScrolling = false;
                }
                return true;
            }
        });
        bottomScrollBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isScrolling = true;
                        post(wheelDownRunnable);
                        break;
                    case MotionEvent.ACTION_UP:
                        isScrolling = false;
                }
                return true;
            }
        });
        topScrollBtnWrapper.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The wrappers give a bigger touch area: the event is moved to a point just inside
                // the real button and forwarded to it.
                event.setLocation(topScrollBtn.getLeft() + 2, topScrollBtn.getTop() + 2);
                topScrollBtn.onTouchEvent(event);
                return true;
            }
        });
        bottomScrollBtnWrapper.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.setLocation(bottomScrollBtn.getLeft() + 2, bottomScrollBtn.getTop() + 2);
                bottomScrollBtn.onTouchEvent(event);
                return true;
            }
        });
        bigScrollWrapper.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.setLocation(scroller.getLeft() + 2, scroller.getTop() + 2);
                scroller.onTouchEvent(event);
                return true;
            }
        });
        activateToolbar(false);
        // When the view is set up in View Only mode the keyboard button is shown passive and the
        // scroller hidden but still laid out.
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
            keyboardButtonCurrent = keyboardButtonPassive;
            scrollerLayout.setVisibility(INVISIBLE);
            viewOnlyButtonCurrent = viewOnlyButtonPressed;
        }
    }

    /**
     * Check that tool and toolbar are visible and not hidden out of the left or upper borders
     */
    private void checkToolInVisibleFrame() {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
    }

    /**
     * Update Cursor View position
     *
     * @param x
     * @param y
     */
    public void updateCursorPosition(float x, float y) {
        // The incoming position is in remote desktop units and is converted with the current
        // matrix before clamping; setMatrixValues must have been called first.
        updateCursorPositionOnly(
                Utils.convertXRemoteToDevice(matrixValues, x),
                Utils.convertYRemoteToDevice(matrixValues, y));
        invalidate();
    }

    /**
     * Set the cursor parallax offset.
     *
     * @param x the same as for {@link #updateCursorPosition(float, float)}
     * @param y the same as for {@link #updateCursorPosition(float, float)}
     */
    public void updateParallax(float x, float y) {
        this.cursorParallaxX = x;
        this.cursorParallaxY = y;
        invalidate();
    }

    /**
     * Apply parallax to the cursor position and reset it
     */
    public void updatePosition() {
        // The parallax offset is folded into the stored position and then reset, so the drawn
        // position stays the same.
        cursorX += cursorParallaxX;
        cursorY += cursorParallaxY;
        cursorParallaxX = cursorParallaxY = 0;
        invalidate();
    }

    /**
     * Update Cursor View parameters
     *
     * @param x
     * @param y
     * @param hotX
     * @param hotY
     */
    public void updatePosition(float x, float y, int hotX, int hotY) {
        cursorParallaxX = cursorParallaxY = 0;
        this.x = x;
        this.y = y;
        updateCursorPositionOnly(x, y);
        this.hotX = hotX;
        this.hotY = hotY;
        updateScrollerPosition();
        invalidate();
    }

    public void updateCursorToolPosition() {
        Log.d("RemoteRipple. CT", "x:" + x + "; y:" + y);
        // The 700 ms delay lets the keyboard finish showing so its height is known; the tool is
        // then pulled back above the keyboard and inside the desktop width.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                float deltaY = desktopView.getHeight() - y - cursorToolInactiveBitmap.getHeight() -
                        (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight());
                if (deltaY < 0) {
                    y = -(desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()) + desktopView.getHeight() - cursorToolInactiveBitmap.getHeight();
                }
                float deltaX = desktopView.getWidth() - x - cursorToolInactiveBitmap.getWidth();
                if (deltaX < 0) {
                    x = desktopView.getWidth() - cursorToolInactiveBitmap.getWidth();
                }
                updateScrollerPosition();
                invalidate();
            }
        }, 700);
    }

    /**
     * Update cursor toolbar coordinates in Remote Display coordinates
     *
     * @param x
     * @param y
     */
    public void updateCursorToolPosition(float x, float y) {
        this.x = Utils.convertXRemoteToDevice(matrixValues, x);
        // The tool sits with its bottom edge at the given remote point, so its height is
        // subtracted.
        this.y = Utils.convertYRemoteToDevice(matrixValues, y) - cursorToolInactiveBitmap.getHeight();
        updateScrollerPosition();
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Shift the cursor tool position by the given delta, keeping it inside the view.
     *
     * @param dx
     * @param dy
     */
    public void incrementPosition(float dx, float dy) {
        this.x = this.x + dx;
        this.y = this.y + dy;
        // Unlike the ACTION_UP clamp, this bound does not subtract the tool size, so the tool may
        // sit partly off the right or bottom edge.
        if (x > getWidth())
            x = getWidth();
        if (y > getHeight())
            y = getHeight();
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        invalidate();
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    /**
     * Show or hide buttons around the tool circle.
     *
     * @param activate
     */
    public void activateToolbar(boolean activate) {
        isShowToolbar = activate;
        if (isShowToolbar) {
            cursorToolCurrentBitmap = cursorToolActiveBitmap;
            if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE && isMouseToolVisible) {
                scrollerLayout.setVisibility(VISIBLE);
            }
            updateScrollerPosition();
        } else {
            cursorToolCurrentBitmap = cursorToolInactiveBitmap;
            scrollerLayout.setVisibility(GONE);
        }
    }

    /**
     * Hide tool circle of the toolbar
     */
    public void hideCursorTool() {
        isShowCircle = false;
    }

    /**
     * Show tool circle of the toolbar
     */
    public void showCursorTool() {
        isShowCircle = true;
    }

    /**
     * Has the finger hit the tool circle?
     *
     * @param event touch event
     * @return true if the finger has hit the tool circle
     */
    public boolean checkFingerInTool(MotionEvent event) {
        Log.d("RemoteRipple.", "checkFingerInTool");
        float left = x;
        float right = x + cursorToolInactiveBitmap.getWidth();
        float top = y;
        float bottom = y + cursorToolInactiveBitmap.getHeight();
        // The hit area reaches 5 pixels beyond the left and top edges to make the tool easier to
        // grab; it uses the inactive circle size even while the toolbar is active.
        return (event.getX() > (left - 5) && event.getX() < right
                && event.getY() > (top - 5) && event.getY() < bottom);
    }

    public void hideMouseTool() {
        isMouseToolVisible = false;
        // The tool, the scroller and the menu button share the same animation objects, so the tool
        // and scroller fade together while the menu button fades in.
        startAnimation(hidingAnimation);
        scrollerLayout.startAnimation(hidingAnimation);
        menuButtonView.setActive(true);
        menuButtonView.invalidate();
        menuButtonView.startAnimation(showingAnimation);
        scrollerLayout.setVisibility(GONE);
    }

    public void showMouseTool() {
        isMouseToolVisible = true;
        scrollerLayout.setVisibility(VISIBLE);
        startAnimation(showingAnimation);
        scrollerLayout.startAnimation(showingAnimation);
        menuButtonView.startAnimation(hidingAnimation);
        menuButtonView.setActive(false);
    }

    public boolean isMouseToolVisible() {
        return isMouseToolVisible;
    }

    /**
     * Here we check what mouse button should be held.
     *
     * @param event
     * @return true if a mouse button has been pressed
     */
    private boolean checkFingerInMouseButtons(MotionEvent event) {
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) return false; // no button in View Only mode
        // Buttons are checked left, right, then middle; the values held are pointer button-mask
        // bits, and the remote pointer is moved to the tool origin before the press.
        if (event.getX() > x - 5 &&
                event.getX() < x + leftButtonRect.right &&
                event.getY() > y - 5 + leftButtonRect.top &&
                event.getY() < y + leftButtonRect.bottom) {
            desktopView.updateCoordinates(x, y);
            desktopView.holdMouseButton(Connection.BUTTON_LEFT);
            leftButtonCurrent = leftButtonPressed;
            return true;
        } else if (event.getX() > x + rightButtonRect.left &&
                event.getX() < x + rightButtonRect.right &&
                event.getY() > y + rightButtonRect.top &&
                event.getY() < y + rightButtonRect.bottom) {
            desktopView.updateCoordinates(x, y);
            desktopView.holdMouseButton(Connection.BUTTON_RIGHT);
            rightButtonCurrent = rightButtonPressed;
            return true;
        } else if (event.getX() > x + middleButtonRect.left &&
                event.getX() < x + middleButtonRect.right &&
                event.getY() > y + middleButtonRect.top &&
                event.getY() < y + middleButtonRect.bottom) {
            desktopView.updateCoordinates(x, y);
            desktopView.holdMouseButton(Connection.BUTTON_MIDDLE);
            middleButtonCurrent = middleButtonPressed;
            return true;
        }
        return false;
    }


    private void checkSecondFingerInMouseButtons(MotionEvent event) {
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) return; // no button in View Only mode
        // Pointer index 1 is the second finger, so a second press can hold another mouse button
        // while the first finger is still down.
        if (event.getX(1) > x - 5 &&
                event.getX(1) < x + leftButtonRect.right &&
                event.getY(1) > y - 5 + leftButtonRect.top &&
                event.getY(1) < y + leftButtonRect.bottom) {
            desktopView.holdMouseButton(Connection.BUTTON_LEFT);
            leftButtonCurrent = leftButtonPressed;
        } else
            if (event.getX(1) > x + rightButtonRect.left &&
                    event.getX(1) < x + rightButtonRect.right &&
                    event.getY(1) > y + rightButtonRect.top &&
                    event.getY(1) < y + rightButtonRect.bottom) {
                desktopView.holdMouseButton(Connection.BUTTON_RIGHT);
                rightButtonCurrent = rightButtonPressed;
            } else
                if (event.getX(1) > x + middleButtonRect.left &&
                        event.getX(1) < x + middleButtonRect.right &&
                        event.getY(1) > y + middleButtonRect.top &&
                        event.getY(1) < y + middleButtonRect.bottom) {
                    desktopView.holdMouseButton(Connection.BUTTON_MIDDLE);
                    middleButtonCurrent = middleButtonPressed;
                }
    }

    private boolean checkFingerInToolbar(MotionEvent event) {
        // Toolbar buttons only react when the tool stayed within 5 pixels of where the touch
        // started, so dragging across them does not trigger them.
        if (downPoint.x - 5 < x && downPoint.x + 5 > x &&
                downPoint.y - 5 < y && downPoint.y + 5 > y) {
            // View Only button; it switches between basic and View Only mode
            if (event.getX() > x + viewOnlyButtonRect.left && event.getX() < x + viewOnlyButtonRect.right
                    && event.getY() > y + viewOnlyButtonRect.top && event.getY() < y + viewOnlyButtonRect.bottom) {
                if (DataDelegate.mode == ViewerMode.BASIC_MODE) {
                    // Switching to View Only hides the keyboard and the scroller and shows the
                    // keyboard button as passive; switching back restores them.
                    DataDelegate.mode = ViewerMode.VIEW_ONLY_MODE;
                    keyboardButtonCurrent = keyboardButtonPassive;
                    if (toolbar.isKeyboardShown()) {
                        toolbar.hideKeyboard();
                    }
                    scrollerLayout.setVisibility(INVISIBLE);
                    viewOnlyButtonCurrent = viewOnlyButtonPressed;
                } else {
                    DataDelegate.mode = ViewerMode.BASIC_MODE;
                    keyboardButtonCurrent = keyboardButton;
                    viewOnlyButtonCurrent = viewOnlyButton;
                    scrollerLayout.setVisibility(VISIBLE);
                }
                invalidate();
                return true;
            }
            if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                // Keyboard button
                if (event.getX() > x + keyboardButtonRect.left && event.getX() < x + keyboardButtonRect.right
                        && event.getY() > y + keyboardButtonRect.top && event.getY() < y + keyboardButtonRect.bottom) {
                    if (toolbar.isKeyboardShown()) {
                        toolbar.hideKeyboard();
                        keyboardButtonCurrent = keyboardButton;
                    } else {
                        toolbar.showKeyboard();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the keyboard appears, the desktop is scrolled when the
                                // remote cursor would fall below the top of the keyboard; deltaY
                                // is the negative overlap.
                                float deltaY = desktopView.getHeight() - cursorY -
                                        (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight());
                                if (deltaY < 0) {
                                    desktopView.scrollForKeyboard(desktopView.getHeight() - cursorY
                                            - (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()));
                                }
                            }
                        }, 700);
                        keyboardButtonCurrent = keyboardButtonPressed;
                    }
                    invalidate();
                    return true;
                }
            }
            // Main Menu
            if (event.getX() > x + menuButtonRect.left && event.getX() < x + menuButtonRect.right
                    && event.getY() > y + menuButtonRect.top && event.getY() < y + menuButtonRect.bottom) {
                if (!toolbar.isMainMenuShown()) {
                    toolbar.showMainMenu();
                } else {
                    toolbar.hideMainMenu();
                }
                menuButtonCurrent = menuButton;
                invalidate();
                return true;
            }
        }
        return false;
    }

    private void makeMouseNotPressed() {
        leftButtonCurrent = leftButton;
        middleButtonCurrent = middleButton;
        rightButtonCurrent = rightButton;
    }


    /**
     * Set the remote cursor position in device coordinates, clamped to the remote screen
     *
     * @param x the same as for {@link #updateCursorPosition(float, float)}
     * @param y the same as for {@link #updateCursorPosition(float, float)}
     */
    private void updateCursorPositionOnly(float x, float y) {
        // Each coordinate is clamped in remote units to the range 0 to the remote width or height,
        // then converted back, so the cursor never leaves the remote screen.
        if (Utils.convertXDeviceToRemote(matrixValues, x) < 0) {
            x = Utils.convertXRemoteToDevice(matrixValues, 0);
        } else if (Utils.convertXDeviceToRemote(matrixValues, x) > desktopView.getRemoteWidth()) {
            x = Utils.convertXRemoteToDevice(matrixValues, desktopView.getRemoteWidth());
        }
        if (Utils.convertYDeviceToRemote(matrixValues, y) < 0) {
            y = Utils.convertYRemoteToDevice(matrixValues, 0);
        } else if (Utils.convertYDeviceToRemote(matrixValues, y) > desktopView.getRemoteHeight()) {
            y = Utils.convertYRemoteToDevice(matrixValues, desktopView.getRemoteHeight());
        }
        this.cursorX = x;
        this.cursorY = y;
    }

    public void setMenuButtonView(MenuButtonView menuButtonView) {
        this.menuButtonView = menuButtonView;
    }
}
