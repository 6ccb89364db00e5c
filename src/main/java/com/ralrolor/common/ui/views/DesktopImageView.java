/*
 * Displays a remote desktop framebuffer in an image view and turns touch, mouse and hover input
 * into pointer moves and button events on the Connection, with the view's Matrix holding the zoom
 * and pan. The expected order is packWith and setScreenFrame, then createRenderer, whose UI-thread
 * post installs the drawable and the starting matrix and calls endConnection to close the
 * connecting dialog. Touch gestures are ignored while that dialog is missing or showing. The
 * matrix, savedMatrix and the cached matrixValues array are shared by every gesture path, the
 * edge-scroll and constraint helpers and the cursor view; coordinate conversions read
 * matrixValues, so matrix changes are copied into it with getValues before coordinates are
 * converted again. Repaints arrive as posted invalidations that also drive a kBPS sampler choosing
 * the colour depth, and each finished gesture starts a posted animation that eases zoom and pan
 * back inside their limits.
 */
package com.ralrolor.common.ui.views;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.ralrolor.common.R;
import com.ralrolor.common.backend.ViewerMode;
import com.ralrolor.common.backend.bitmap.InvalidateThread;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.connection.IConnectionOwner;
import com.ralrolor.common.backend.connection.ImageQuality;
import com.ralrolor.common.backend.storage.ConnectionItemSettings;
import com.ralrolor.common.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.common.backend.storage.CursorPosition;
import com.ralrolor.common.ui.views.zoom.WrapMotionEvent;
import com.ralrolor.common.utils.DataDelegate;
import com.ralrolor.common.utils.Utils;
import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.rfb.IRepaintController;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;
import com.ralrolor.transport.Transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Serves as the repaint controller that builds the Renderer for the framebuffer and as the owner
 * of the Connection that input is sent through.
 */
public class DesktopImageView extends AppCompatImageView implements IRepaintController, IConnectionOwner {

    private static final String SCREENSHOT_NAME = "screenshot";
    private static final String SCREENSHOT_EXT = ".png";
    /**
     * Long-press threshold in milliseconds, measured with System.currentTimeMillis from the last
     * ACTION_DOWN.
     */
    private static final int HOLD_DELAY = 800;
    /**
     * Divisor for the edge-scroll band: divided by 1 the band is 1/1024 of the frame, divided by
     * 100 it is the frame divided by 10.24, roughly a tenth.
     */
    private static final float SCROLL_BORDER_COEFFICIENT = 1024;
    /**
     * Upper bound on one edge-scroll step in pixels; a DataDelegate.dpi of 480 gives 20 px per
     * call.
     */
    private static final float MAX_SCROLL_VELOCITY = DataDelegate.dpi / 24f;
    /**
     * Pixels either finger may stray, on either axis, from where its recorded remote point now
     * appears before a two-finger touch turns from a pending right click into a zoom.
     */
    private static final float EPSILON_ZOOM = 4;
    private static final float CONSTRAIN_DELTA_SCROLL = 10;
    /**
     * Number of steps constrainAll uses to ease an overshoot in pan or zoom back inside the
     * limits.
     */
    private static final float CONSTRAIN_ITERATIONS = 8;
    private static final float INCH_IN_MM = 25.4f;
    /**
     * A mean below 64 kBPS over one batch of samples selects the low-quality colour depth.
     */
    private static final int LOW_SPEED = 64;
    /**
     * Milliseconds that must pass after a batch starts before its samples are taken.
     */
    private static final int SPEED_MEASURE_DELAY = 10000;
    /**
     * Samples per batch; speedMeasures holds exactly this many.
     */
    private static final int MEASURES_COUNT = 8;

    /**
     * Gesture states kept in touchMode. ACTION_DOWN sets CLICK, a move over 15 px sets DRAG, a
     * second finger sets PREPARE_RIGHT_CLICK, a finger leaving its EPSILON_ZOOM box sets ZOOM, and
     * every up ends in ZOOM_STOPPED. Only the values being distinct matters.
     */
    private static final int NONE = 0;
    private static final int ZOOM = 2;
    private static final int DRAG = 1;
    private static final int CLICK = 3;
    private static final int ZOOM_STOPPED = 4;
    private static final int PREPARE_RIGHT_CLICK = 5;
    /**
     * Touch handling returns early while this is null or showing, so input takes effect only after
     * createConnectionDialog has run and the dialog has been dismissed.
     */
    private AlertDialog connectionDialog;
    /**
     * Copies the renderer cursor's pixels, size and hotspot into the cursor view and redraws it. A
     * NullPointerException is caught and dropped, so a run after the renderer or its cursor is
     * gone does nothing.
     */
    private Runnable cursorRepaint = new Runnable() {

        @Override
        public void run() {

            try {
                cursorView.updateCursorPixels(renderer.getCursor().getCursorPixels(),
                        renderer.getCursor().width, renderer.getCursor().height,
                        renderer.getCursor().getHotX(), renderer.getCursor().getHotY());
                cursorView.invalidate();
            } catch (NullPointerException e) {
            }

        }
    };
    /**
     * Pixel array last pushed to the cursor view; repaintCursor compares against it to skip
     * unchanged cursor images.
     */
    private int[] lastCursorPixels;
    /**
     * Zoom limits and snap levels, all as values of matrixValues[0]; init and setScreenFrame
     * derive them from the frame and the remote size, and the initial numbers here hold only until
     * then.
     */
    private float zoomMin = 0.5f;
    private float zoomFit = 0.5f;
    private float zoomFitPortraitMax = 1;
    private float zoomFitPortraitMin = 1;
    private float zoomFitLandscapeMax = 1;
    private float zoomFitLandscapeMin = 1;
    private float zoomMax = 2.5f;
    private final Context context;
    private Vibrator vibrator;
    private ToolbarView toolbar;
    private Drawable drawable;
    private RendererImpl renderer;
    /**
     * Set by updateKeyboardHeight and subtracted from the view or frame height in the vertical
     * border checks and the vertical edge-scroll band.
     */
    private int keyboardHeight = 0;
    /**
     * True while a long press holds the remote left button; moves then drag the remote pointer
     * with edge scrolling instead of panning, and ACTION_UP releases the button.
     */
    private boolean holded = false;
    /**
     * True from ACTION_DOWN until the finger moves past the drag threshold or lifts;
     * actionDownOnlyRunnable replays the press as a move only while it is still true.
     */
    private boolean actionDownOnly = false;
    private Connection connection;
    /**
     * Remote framebuffer size in remote pixels, set by init when the renderer is created.
     */
    private int width;
    private int height;
    /**
     * Visible area used for fit levels, edge-scroll bands and the keyboard offset; setScreenFrame
     * must have set it before createRenderer, because init reads it.
     */
    private Rect screenFrame;
    private int touchMode = NONE;
    /**
     * Live image transform; matrixValues[0] is the scale, equal on both axes because every
     * postScale here uses the same factor twice, and [2] and [5] are the translation.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Snapshot of the matrix at the start of a gesture; DRAG rebuilds the matrix from it plus the
     * total finger offset, so moves do not compound.
     */
    private final Matrix savedMatrix = new Matrix();
    /**
     * Cached copy of the matrix entries read by every device/remote conversion; it starts as the
     * identity and is also passed to the cursor view.
     */
    private final float[] matrixValues = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * Pivot for postScale during ZOOM; the translation applied right after puts finger 0's remote
     * point back under finger 0 whatever the pivot.
     */
    private final PointF scalePoint = new PointF();
    /**
     * Remote coordinates under each of the two fingers, recorded at pointer-down and after every
     * zoom step, so each move can compare where those points now land on screen.
     */
    private final PointF[] zoomPointsDown = {new PointF(), new PointF()};
    /**
     * Started in the constructor and stopped by cleanResources.
     */
    private final InvalidateThread invalidateThread;
    private InvalidateThread cursorInvalidateThread;
    /**
     * Set on ACTION_DOWN so the constrainAll animation stops re-posting itself while a finger is
     * down; cleared on ACTION_UP.
     */
    private boolean stopSnapping = false;
    /**
     * Device point where the gesture began; a tap clicks there, and a down within 15 px of it on
     * both axes keeps the old value.
     */
    private final PointF startPoint = new PointF();
    /**
     * Time of the last ACTION_DOWN, compared with HOLD_DELAY by both long-press checks.
     */
    private long startTouchTime = 0;
    private final PointF middlePoint = new PointF();
    /**
     * Finger distance at the last zoom step; each move scales by newDist / savedDistance and then
     * stores newDist here.
     */
    private float savedDistance = 1f;

    /**
     * Start of the current speed batch; checkSpeedRunnable samples only after SPEED_MEASURE_DELAY
     * has passed since it.
     */
    private long startMeasuringSpeedTime = 0;
    private final float[] speedMeasures = new float[MEASURES_COUNT];
    private int speedMeasureIndex = 0;

    private CursorView cursorView;

    /**
     * Toggled by lockScreenSwitch; while set, touches go to onLockScreenTouchEvent and act as
     * direct mouse drags.
     */
    private boolean isScreenLocked;
    /**
     * Each constructed view starts its own InvalidateThread here, which keeps running until
     * cleanResources stops it.
     */
    public DesktopImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        super.setClickable(true);
        // This initial 1,1 translation is replaced when createRenderer resets the matrix to
        // identity.
        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);

        invalidateThread = new InvalidateThread(this);
        new Thread(invalidateThread, InvalidateThread.class.getSimpleName()).start();
        startMeasuringSpeedTime = System.currentTimeMillis();

    }

    public AlertDialog getConnectionDialog() {
        return connectionDialog;
    }

    /**
     * Supplies the collaborators the input handlers dereference without checks, such as the
     * toolbar and cursor view, so it has to run before touches arrive; attaching the cursor view
     * also starts its own invalidate thread.
     */
    public void packWith(Connection connection, ToolbarView toolbar, CursorView cursor, Vibrator vibrator) {
        this.connection = connection;
        this.toolbar = toolbar;
        setCursorView(cursor);
        this.vibrator = vibrator;
    }

    /**
     * Does nothing when no connection is attached.
     */
    public void click(byte buttonNumber) {
        if (connection != null) {
            connection.click(buttonNumber);
        }
    }

    /**
     * The button stays down on the remote until releaseHeldButtons is called.
     */
    public void holdMouseButton(byte buttonNumber) {
        if (connection != null) {
            connection.holdMouseButton(buttonNumber);
            Log.d("Remote Ripple", "hold button event");
        }
    }

    public boolean isScreenLocked() {
        return isScreenLocked;
    }

    public void releaseHeldButtons() {
        if (connection != null) {
            connection.releaseHeldButtons();
        }
    }

    /**
     * Saves a 100-px-high PNG of the current frame, named after DataDelegate.currentConnectionID,
     * replacing any earlier file, and returns true only when the write finished without an
     * exception. It returns false at once if there is no renderer, no live bitmap or a zero width.
     */
    public boolean takeThumbnail() {
        boolean done = false;
        if (renderer != null && renderer.getBitmap() != null && !renderer.getBitmap().isRecycled() && renderer.getWidth() != 0) {
            // From Android Q the app's files directory is used; below it, external storage.
            String baseDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getContext().getFilesDir().toString() : Environment.getExternalStorageDirectory().toString();
            File directory = new File(baseDir + getContext().getString(R.string.thumbnails_path));
            directory.mkdirs();
            String fileName = DataDelegate.currentConnectionID + SCREENSHOT_EXT;
            File file = new File(directory, fileName);
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream fOut = new FileOutputStream(file);
                int thumbnailHeight = 100;
                // Width keeps the aspect ratio with integer division: a 1920x1080 frame gives 1920
                // * 100 / 1080 = 177 px.
                int thumbnailWidth = renderer.getBitmap().getWidth() * thumbnailHeight / renderer.getBitmap().getHeight();
                Bitmap thumbnail = Bitmap.createScaledBitmap(renderer.getBitmap(), thumbnailWidth, thumbnailHeight, false);
                // PNG is lossless, so compress ignores the quality value 10.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 10, fOut);
                fOut.flush();
                fOut.close();
                thumbnail.recycle();
                done = true;
                Log.d("RemoteRipple:", "Thumbnail is saved: " + directory + "/" + fileName);
            } catch (Exception e) {
                Log.e("RemoteRipple:", "Cannot save thumbnail: " + directory + "/" + fileName + "|" + e.getMessage());
            }
        }
        return done;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Shifts the image vertically by dy truncated toward zero, so 12.7 moves it 12 px, then lets
     * the cursor recompute its place for the keyboard.
     */
    public void scrollForKeyboard(float dy) {
        matrix.getValues(matrixValues);
        matrix.postTranslate(0, (int) dy);
        matrix.getValues(matrixValues);
        setImageMatrix(matrix);
        renderer.getCursor().updatePositionWithKeyboard();
    }

    /**
     * Returns the cursor view's on-screen position, which is in device coordinates, not remote
     * ones.
     */
    public PointF getCursorPosition() {
        matrix.getValues(matrixValues);
        return new PointF(cursorView.getX(), cursorView.getY());
    }

    /**
     * Null until createRenderer has built the renderer.
     */
    public Point getResolution() {
        if (renderer == null) return null;

        return new Point(renderer.getWidth(), renderer.getHeight());
    }

    /**
     * Returns the live cached array itself, so callers see later matrix updates.
     */
    public float[] getMatrixValues() {
        return matrixValues;
    }

    /**
     * Writes the current frame as a PNG named with the current time in milliseconds into Pictures,
     * through MediaStore from Android Q and as a plain file below it. The toolbar's shooting state
     * is dismissed on the UI thread once writing ends.
     */
    private void takeScreenshot() throws IOException {
        // Clearing the request first means later draws do not start a second save, even if this
        // one throws.
        toolbar.clearScreenshotRequest();
        String name = SCREENSHOT_NAME + Calendar.getInstance().getTimeInMillis() + SCREENSHOT_EXT;
        OutputStream fOut;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            fOut = resolver.openOutputStream(imageUri);
        } else {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(directory, name);
            fOut = new FileOutputStream(file);
        }
        renderer.getBitmap().compress(Bitmap.CompressFormat.PNG, 10, fOut);
        fOut.flush();
        fOut.close();
        Log.d("RemoteRipple:", "Screenshot is saved: " + name);
        post(() -> {
            if (toolbar != null) {
                toolbar.dismissShooting();
            }
        });
    }

    /**
     * Treats the finger as a mouse with the left button held: down moves the pointer and presses,
     * move drags, up releases. It returns true on every path, consuming events even when it
     * ignores them.
     */
    private boolean onLockScreenTouchEvent(MotionEvent event) {
        if (connectionDialog == null || connectionDialog.isShowing() || connection == null || renderer == null || renderer.getCursor() == null || DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE)
            return true;

        WrapMotionEvent wrappedEvent = WrapMotionEvent.wrap(event);
        // Masking drops the pointer-index bits, so pointer-down and pointer-up of other fingers
        // fall to none of these cases.
        int action = wrappedEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startPoint.set(wrappedEvent.getX(), wrappedEvent.getY());
                cursorView.updatePosition(wrappedEvent.getX(), wrappedEvent.getY(), renderer.getCursor().getHotX(), renderer.getCursor().getHotY());
                connection.updateCoordinates(
                        Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX()),
                        Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY()));
                connection.holdMouseButton(Connection.BUTTON_LEFT);
                break;
            case MotionEvent.ACTION_MOVE:
                cursorView.updatePosition(wrappedEvent.getX(), wrappedEvent.getY(), renderer.getCursor().getHotX(), renderer.getCursor().getHotY());
                connection.updateCoordinates(
                        Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX()),
                        Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY()));
                break;
            case MotionEvent.ACTION_UP:
                cursorView.updatePosition(wrappedEvent.getX(), wrappedEvent.getY(), renderer.getCursor().getHotX(), renderer.getCursor().getHotY());
                connection.updateCoordinates(
                        Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX()),
                        Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY()));
                connection.releaseHeldButtons();
                break;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tool type is checked only above Honeycomb; on older versions every event is handled as
        // touch.
        boolean isMouse = android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE : false;
        // A mouse moves the remote pointer and cursor directly and leaves the rest to the base
        // class; mouse buttons are handled in onGenericMotionEvent.
        if (isMouse && connection != null && DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
            connection.updateCoordinates(
                    Utils.convertXDeviceToRemote(matrixValues, event.getX()),
                    Utils.convertYDeviceToRemote(matrixValues, event.getY()));
            cursorView.updateCursorPosition(
                    Utils.convertXDeviceToRemote(matrixValues, event.getX()),
                    Utils.convertYDeviceToRemote(matrixValues, event.getY()));
            return super.onTouchEvent(event);
        }
        if (isScreenLocked) {
            return onLockScreenTouchEvent(event);
        }
        // Returning false on a down means later events of that gesture are not delivered to this
        // view; mouse events reach here only in View Only mode or without a connection.
        if (connectionDialog == null || connectionDialog.isShowing() || connection == null || renderer == null || renderer.getCursor() == null || isMouse)
            return false;

        WrapMotionEvent wrappedEvent = WrapMotionEvent.wrap(event);
        int action;
        // actionDownOnly survives from one event to the next only while the gesture is still a
        // CLICK.
        if (touchMode != CLICK) {
            actionDownOnly = false;
        }
        action = wrappedEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Stops the constrain animation from re-posting, keeps a copy of the down for
                // actionDownOnlyRunnable and schedules that runnable to run after HOLD_DELAY.
                stopSnapping = true;
                actionDownOnly = true;
                this.downEventCopy = MotionEvent.obtain(event);
                postDelayed(actionDownOnlyRunnable, HOLD_DELAY);
                toolbar.hideMainMenu();
                savedMatrix.set(matrix);
                startTouchTime = System.currentTimeMillis();
                // At a fresh down touchMode is NONE or ZOOM_STOPPED, so this resets startPoint
                // only when the new down is more than 15 px away on an axis. After a click at
                // (200,300), a down at (210,305) keeps (200,300), so the next tap clicks the same
                // remote spot.
                if (touchMode != CLICK && (Math.abs(startPoint.x - wrappedEvent.getX()) > 15 || Math.abs(startPoint.y - wrappedEvent.getY()) > 15)) {
                    startPoint.set(wrappedEvent.getX(), wrappedEvent.getY());
                }
                touchMode = CLICK;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Fingers 10 px apart or closer are ignored; otherwise the touch waits as a
                // pending right click, with the remote points under both fingers recorded.
                savedDistance = calculateLengthBetweenFingers(wrappedEvent);
                if (savedDistance > 10) {
                    savedMatrix.set(matrix);
                    matrix.getValues(matrixValues);
                    cursorView.updatePosition();
                    touchMode = PREPARE_RIGHT_CLICK;
                    zoomPointsDown[0].set(
                            Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX(0)),
                            Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY(0)));
                    zoomPointsDown[1].set(
                            Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX(1)),
                            Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY(1)));
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Turns a pending right click into a zoom once any finger coordinate leaves a 4 px
                // box around the device position of its recorded remote point. If finger 0's point
                // maps to x = 100, a move to x = 105 is past 104 and starts zooming.
                if (touchMode == PREPARE_RIGHT_CLICK
                        &&
                        (Utils.convertXRemoteToDevice(matrixValues, zoomPointsDown[0].x) - EPSILON_ZOOM > wrappedEvent.getX(0) ||
                                wrappedEvent.getX(0) > Utils.convertXRemoteToDevice(matrixValues, zoomPointsDown[0].x) + EPSILON_ZOOM ||
                                Utils.convertYRemoteToDevice(matrixValues, zoomPointsDown[0].y) - EPSILON_ZOOM > wrappedEvent.getY(0) ||
                                wrappedEvent.getY(0) > Utils.convertYRemoteToDevice(matrixValues, zoomPointsDown[0].y) + EPSILON_ZOOM ||
                                Utils.convertXRemoteToDevice(matrixValues, zoomPointsDown[1].x) - EPSILON_ZOOM > wrappedEvent.getX(1) ||
                                wrappedEvent.getX(1) > Utils.convertXRemoteToDevice(matrixValues, zoomPointsDown[1].x) + EPSILON_ZOOM ||
                                Utils.convertYRemoteToDevice(matrixValues, zoomPointsDown[1].y) - EPSILON_ZOOM > wrappedEvent.getY(1) ||
                                wrappedEvent.getY(1) > Utils.convertYRemoteToDevice(matrixValues, zoomPointsDown[1].y) + EPSILON_ZOOM
                        )
                ) {
                    touchMode = ZOOM;
                }
                // Long press on move: still a CLICK, not View Only, more than HOLD_DELAY since the
                // down and not already held. The cursor tool is hidden, the remote pointer moves
                // under the finger and the left button is held until ACTION_UP.
                if (touchMode == CLICK && DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE && System.currentTimeMillis() - startTouchTime > HOLD_DELAY && !holded) {
                    holded = true;

                    cursorView.hideCursorTool();
                    matrix.getValues(matrixValues);
                    Point pos = connection.updateCoordinates(
                            Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX()),
                            Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY()));
                    pos.x = (int) (wrappedEvent.getX() + (pos.x) * matrixValues[0]);
                    pos.y = (int) (wrappedEvent.getY() + (pos.y) * matrixValues[0]);
                    renderer.getCursor().updatePosition(
                            Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX()),
                            Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY()));
                    connection.holdMouseButton(Connection.BUTTON_LEFT);
                }

                if (touchMode == ZOOM) {

                    // The scale is the ratio of finger distances since the last step: from 200 px
                    // to 220 px gives 1.1, which snapScale may round to a fit level or raise to
                    // zoomMin.
                    float newDist = calculateLengthBetweenFingers(wrappedEvent);
                    float scale = newDist / savedDistance;
                    scale = snapScale(scale);
                    matrix.postScale(scale, scale, scalePoint.x, scalePoint.y);
                    matrix.getValues(matrixValues);
                    // After scaling, the content is moved so the remote point recorded under
                    // finger 0 is back under finger 0, which makes that finger act as the zoom
                    // anchor.
                    PointF scroll = new PointF(
                            wrappedEvent.getX(0) - Utils.convertXRemoteToDevice(matrixValues, zoomPointsDown[0].x),
                            wrappedEvent.getY(0) - Utils.convertYRemoteToDevice(matrixValues, zoomPointsDown[0].y));
                    matrix.postTranslate(scroll.x, scroll.y);

                    matrix.getValues(matrixValues);
                    renderer.getCursor().updatePosition();
                    // Recording the remote points, the distance and savedMatrix again makes the
                    // next move apply only its own increment.
                    zoomPointsDown[0].set(Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX(0)), Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY(0)));
                    zoomPointsDown[1].set(Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX(1)), Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY(1)));
                    savedDistance = newDist;
                    savedMatrix.set(matrix);
                } else {
                    if (touchMode == DRAG) {
                        if (!holded) {
                            // Panning starts from savedMatrix and adds the whole offset from
                            // startPoint, then snaps the far edges to the view edges; the cursor
                            // view gets the same offset for its parallax.
                            matrix.set(savedMatrix);
                            matrix.getValues(matrixValues);
                            PointF dragTranslation = new PointF(wrappedEvent.getX() - startPoint.x, wrappedEvent.getY() - startPoint.y);
                            dragTranslation = snapToBorders(dragTranslation);
                            matrix.postTranslate(dragTranslation.x, dragTranslation.y);
                            cursorView.updateParallax(dragTranslation.x, dragTranslation.y);
                            matrix.getValues(matrixValues);
                        } else {
                            // While held, the finger drags the remote pointer with the button
                            // down, and near the narrow border bands the view pans under it.
                            scrollForAdvancedMode(wrappedEvent.getX(), wrappedEvent.getY());
                            matrix.getValues(matrixValues);
                            Point pos = connection.updateCoordinates(
                                    Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX()),
                                    Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY()));
                            renderer.getCursor().updatePosition(
                                    Utils.convertXDeviceToRemote(matrixValues, wrappedEvent.getX()),
                                    Utils.convertYDeviceToRemote(matrixValues, wrappedEvent.getY()));
                            pos.x = (int) (wrappedEvent.getX() + (pos.x) * matrixValues[0]);
                            pos.y = (int) (wrappedEvent.getY() + (pos.y) * matrixValues[0]);
                        }
                    }
                }
                // A move of more than 15 px from startPoint on either axis turns any state except
                // ZOOM and ZOOM_STOPPED into DRAG, which cancels a pending click or right click.
                if (Math.abs(startPoint.x - wrappedEvent.getX()) > 15 ||
                        Math.abs(startPoint.y - wrappedEvent.getY()) > 15) {
                    if (touchMode != ZOOM && touchMode != ZOOM_STOPPED) {
                        touchMode = DRAG;
                        actionDownOnly = false;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                stopSnapping = false;
                actionDownOnly = false;
                // Releases a long-press hold and brings the cursor tool back.
                if (holded) {
                    holded = false;
                    cursorView.showCursorTool();
                    connection.releaseHeldButtons();
                }
                // A tap clicks at startPoint. The Point returned by updateCoordinates, scaled by
                // the zoom, is added to startPoint before the cursor view is placed: a returned
                // (3,-2) at scale 2 moves startPoint by (6,-4).
                if (touchMode == CLICK) {
                    if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                        matrix.getValues(matrixValues);
                        Point pos = connection.updateCoordinates(
                                Utils.convertXDeviceToRemote(matrixValues, startPoint.x),
                                Utils.convertYDeviceToRemote(matrixValues, startPoint.y));
                        startPoint.x += (pos.x) * matrixValues[0];
                        startPoint.y += (pos.y) * matrixValues[0];
                        cursorView.activateToolbar(true);
                        cursorView.updatePosition(startPoint.x, startPoint.y, renderer.getCursor().getHotX(), renderer.getCursor().getHotY());
                        connection.click(Connection.BUTTON_LEFT);
                        renderer.getCursor().updatePositionLazy(
                                Utils.convertXDeviceToRemote(matrixValues, startPoint.x),
                                Utils.convertYDeviceToRemote(matrixValues, startPoint.y));
                    }
                }
                // Other gestures store the lift point as the start for the next down's 15 px
                // comparison.
                if (touchMode != CLICK) {
                    startPoint.set(wrappedEvent.getX(), wrappedEvent.getY());
                }

                if (touchMode == DRAG || touchMode == ZOOM) {
                    cursorView.updatePosition();
                }
                if (touchMode != ZOOM) {
                    touchMode = NONE;
                }

                // Begins easing the pan and zoom back inside their limits.
                constrainAll();
            }
            // falls through: every finished gesture ends in ZOOM_STOPPED
            case MotionEvent.ACTION_POINTER_UP: {
                // From ACTION_UP the mode is already NONE or ZOOM here, so the right click comes
                // only from a second finger lifting before any zoom or drag.
                if (touchMode == PREPARE_RIGHT_CLICK) {
                    if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                        connection.click(Connection.BUTTON_RIGHT);
                    }
                }
                // ZOOM_STOPPED also keeps the finger still on screen from starting a drag, because
                // the DRAG switch skips this state until the next ACTION_DOWN.
                touchMode = ZOOM_STOPPED;
                break;
            }
        }
        // Applies the edited matrix for every handled action.
        setImageMatrix(matrix);
        return true;
    }

    /**
     * Copy obtained from each ACTION_DOWN so the delayed long-press runnable can feed it back as a
     * move.
     */
    private MotionEvent downEventCopy;
    /**
     * Runs HOLD_DELAY after each down. If the touch is still an unmoved CLICK with no hold, it
     * replays the down as a MOVE 100 ms later, so the long-press branch of onTouchEvent fires
     * without a real move; in BASIC_MODE the cursor and remote pointer first move to the press
     * point.
     */
    private final Runnable actionDownOnlyRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("RemoteRipple. Touches:", "actionDownOnlyRunnable with:" + actionDownOnly + "; holded:" + holded);
            // startTouchTime is reset by every down, so a runnable left over from an earlier press
            // that fires less than HOLD_DELAY after a newer down does nothing.
            if (touchMode == CLICK && (System.currentTimeMillis() - startTouchTime) >= HOLD_DELAY && !holded) {
                if (actionDownOnly) {
                    Log.d("RemoteRipple. Touches:", "process onTouchEvent with MOVE");
                    // This rewrites the action of the copy kept from ACTION_DOWN and feeds it back
                    // through onTouchEvent.
                    downEventCopy.setAction(MotionEvent.ACTION_MOVE);
                    final MotionEvent event = downEventCopy;
                    postDelayed(() -> {
                        startPoint.set(event.getX(), Utils.convertY(event.getY()));
                        if (DataDelegate.mode == ViewerMode.BASIC_MODE && connection != null && renderer != null) {
                            cursorView.updatePosition(startPoint.x, startPoint.y, renderer.getCursor().getHotX(), renderer.getCursor().getHotY());
                            connection.updateCoordinates(
                                    Utils.convertXDeviceToRemote(matrixValues, startPoint.x),
                                    Utils.convertYDeviceToRemote(matrixValues, startPoint.y));
                            renderer.getCursor().updatePositionLazy(
                                    Utils.convertXDeviceToRemote(matrixValues, startPoint.x),
                                    Utils.convertYDeviceToRemote(matrixValues, startPoint.y));
                        }
                        // The event now carries ACTION_MOVE, and with touchMode still CLICK and
                        // the time past HOLD_DELAY it takes the hold branch.
                        onTouchEvent(event);

                    }, 100);
                }
            }
        }
    };

    /**
     * Flips between normal gestures and onLockScreenTouchEvent's direct-drag handling.
     */
    public void lockScreenSwitch() {
        isScreenLocked = !isScreenLocked;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (connection == null || connectionDialog.isShowing() || DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
            return super.onGenericMotionEvent(event);
        }
        // Only mouse tool events are handled; anything else goes to the base class.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            // A hover exit with a button state holds that button on the remote, a hover enter with
            // no button releases it, and a hover move moves the pointer. The secondary button is
            // the remote's right button and the tertiary its middle one.
            if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY && event.getAction() == MotionEvent.ACTION_HOVER_EXIT && !cursorView.checkFingerInTool(event)) {
                connection.holdMouseButton(Connection.BUTTON_LEFT);
            }
            if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY && event.getAction() == MotionEvent.ACTION_HOVER_EXIT && !cursorView.checkFingerInTool(event)) {
                connection.holdMouseButton(Connection.BUTTON_RIGHT);
            }
            if (event.getButtonState() == MotionEvent.BUTTON_TERTIARY && event.getAction() == MotionEvent.ACTION_HOVER_EXIT && !cursorView.checkFingerInTool(event)) {
                connection.holdMouseButton(Connection.BUTTON_MIDDLE);
            }
            if (event.getButtonState() == 0 && event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                connection.releaseHeldButtons();
            }
            if (event.getButtonState() == 0 && event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                connection.updateCoordinates(
                        Utils.convertXDeviceToRemote(matrixValues, event.getX()),
                        Utils.convertYDeviceToRemote(matrixValues, event.getY()));
                cursorView.updateCursorPosition(
                        Utils.convertXDeviceToRemote(matrixValues, event.getX()),
                        Utils.convertYDeviceToRemote(matrixValues, event.getY()));
                // Hover uses the wide border bands, so the view pans when the mouse gets within
                // about a tenth of an edge.
                scrollForAdvancedMode(event);
            }
            return super.onGenericMotionEvent(event);
        }

        return super.onGenericMotionEvent(event);
    }

    /**
     * Invalidating redraws through PinchDrawable.draw, which paints the renderer's bitmap.
     */
    private final Runnable updateBitmapRunnable = this::invalidate;
    /**
     * Posted after every repaint; it runs only in AUTO quality while kBPS is not -1. Once
     * SPEED_MEASURE_DELAY has passed since the batch start, each call stores one sample, so a
     * batch's eight samples come from eight consecutive repaints. The eighth closes the batch,
     * restarts the timer and sets LOW or MEDIUM colour depth, then notifies the settings
     * listeners.
     */
    private final Runnable checkSpeedRunnable = new Runnable() {
        @Override
        public synchronized void run() {

            if (connection.kBPS() == -1 || DataDelegate.currentImageQuality != ImageQuality.AUTO_QUALITY) {
                return;
            }

            if (System.currentTimeMillis() - startMeasuringSpeedTime > SPEED_MEASURE_DELAY) {
                speedMeasures[speedMeasureIndex] = connection.kBPS();
                Log.d("Remote Ripple", "Count #" + speedMeasureIndex + " current kBPS: " + speedMeasures[speedMeasureIndex]);
                speedMeasureIndex++;

                if (speedMeasureIndex >= MEASURES_COUNT) {
                    startMeasuringSpeedTime = System.currentTimeMillis();
                    speedMeasureIndex = 0;

                    float sum = 0;
                    for (int i = 0; i < MEASURES_COUNT; i++) {
                        sum += speedMeasures[i];
                    }

                    // The mean of the batch picks the colour depth.
                    float middleSpeed = sum / MEASURES_COUNT;
                    Log.d("Remote Ripple", "Result kBPS: " + middleSpeed);
                    if (middleSpeed < LOW_SPEED) {
                        connection.getSettings().setColorDepth(ImageQuality.LOW_QUALITY.getColorDepth());
                        connection.getSettings().fireListeners();
                    } else {
                        connection.getSettings().setColorDepth(ImageQuality.MEDIUM_QUALITY.getColorDepth());
                        connection.getSettings().fireListeners();
                    }
                }

            }
        }
    };

    @Override
    public void repaintBitmap(FramebufferUpdateRectangle rect) {
        repaintBitmap(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Whichever thread calls this, both runnables run on the UI thread; the whole view is redrawn,
     * not just the given area.
     */
    @Override
    public void repaintBitmap(int x, int y, int width, int height) {
        post(updateBitmapRunnable);
        post(checkSpeedRunnable);
    }

    @Override
    public void repaintCursor() {
        if (renderer == null || renderer.getCursor() == null) return;

        // The cursor image is re-pushed only when its pixels change, except on the first call,
        // when lastCursorPixels is null. In View Only mode it is pushed only that first time.
        if (lastCursorPixels == null || (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) && !Arrays.equals(lastCursorPixels, renderer.getCursor().getCursorPixels())) {
            cursorView.post(cursorRepaint);
            lastCursorPixels = renderer.getCursor().getCursorPixels();
        }
    }

    public void updateCursorPosition() {
        renderer.getCursor().updatePosition();
    }

    @Override
    public void updateCursorPosition(short x, short y) {
        cursorView.post(() -> {
        });
    }

    /**
     * The renderer is built and the zoom limits computed at once; the drawable, starting matrix,
     * cursor restore and dialog dismissal run later on the UI thread, after the renderer has been
     * returned.
     */
    @Override
    public Renderer createRenderer(Transport transport, int framebufferWidth, int framebufferHeight, PixelFormat pixelFormat) {
        renderer = new RendererImpl(cursorView, framebufferWidth, framebufferHeight, pixelFormat);
        init(renderer.getWidth(), renderer.getHeight());

        post(() -> {
            drawable = new PinchDrawable();
            setImageDrawable(drawable);

            matrix.setValues(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1});


            CursorPosition cursorPosition = null;
            if(connection != null && connection.getConnectionItemSettings()!=null) {
                ConnectionItemSettings connectionSettings = connection.getConnectionItemSettings();
                cursorPosition = connectionSettings.getCursorPosition();
            }

            // A stored matrix and cursor position are reused only when the saved resolution equals
            // the new framebuffer size; a change from 1920x1080 to 1280x720 falls back to zoomFit
            // at the origin.
            if (cursorPosition != null
                    && renderer.getWidth() == cursorPosition.getResolutionWidth()
                    && renderer.getHeight() == cursorPosition.getResolutionHeight()
                    ) {
                matrix.setValues(cursorPosition.getMatrixValues());

                savedMatrix.set(matrix);
                startPoint.set(cursorPosition.getCursorPositionX(), cursorPosition.getCursorPositionY());
            }
            else {
                matrix.postScale(zoomFit, zoomFit);
                savedMatrix.set(matrix);
                matrix.getValues(matrixValues);
                startPoint.set(0, 0);
            }

            // The saved cursor position is restored even when the resolution differs and the
            // stored matrix was dropped.
            if(cursorPosition!=null) {
                cursorView.updatePosition(cursorPosition.getCursorPositionX(), cursorPosition.getCursorPositionY(), renderer.getCursor().getHotX(), renderer.getCursor().getHotY());
            }
            cursorView.setVisibility(VISIBLE);
            setImageMatrix(matrix);
            // Both branches leave savedMatrix equal to matrix; reading it back refreshes
            // matrixValues, which the restore branch had not yet done.
            matrix.set(savedMatrix);
            matrix.getValues(matrixValues);
            matrix.postTranslate(0, 0);
            setImageMatrix(matrix);
            endConnection();

            invalidate();

            DataDelegate.desktopIsShown = true;
        });
        return renderer;
    }

    @Override
    public void setPixelFormat(PixelFormat pixelFormat) {
        if (renderer != null) {
            renderer.initColorDecoder(pixelFormat);
        }
    }

    @Override
    public void settingsChanged(SettingsChangedEvent event) {
        if (connection != null) {
            connection.updateSettings(event);
        }
    }

    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Maps a device point to remote coordinates with the current matrix, sends it and moves the
     * renderer's cursor lazily; nothing happens without a connection and a renderer.
     */
    public void updateCoordinates(float x, float y) {
        if (connection != null && renderer != null) {
            matrix.getValues(matrixValues);
            connection.updateCoordinates(
                    Utils.convertXDeviceToRemote(matrixValues, x),
                    Utils.convertYDeviceToRemote(matrixValues, y));
            renderer.getCursor().updatePositionLazy(
                    Utils.convertXDeviceToRemote(matrixValues, x),
                    Utils.convertYDeviceToRemote(matrixValues, y));
        }
    }


    /**
     * Paints the renderer's current pixels itself on each draw, while the image view's matrix
     * transforms the canvas.
     */
    public class PinchDrawable extends BitmapDrawable {

        public PinchDrawable() {

            // Needs a renderer with a bitmap; it is created only inside createRenderer's post. The
            // bitmap also gives the drawable its intrinsic size.
            super(DesktopImageView.this.getResources(), DesktopImageView.this.renderer.getBitmap());
        }

        @Override
        public void draw(Canvas canvas) {
            if (renderer != null) {
                // Framebuffers wider or taller than 2048 px are drawn as the renderer's bitmap
                // list, each piece at its own offset with filtering.
                if (renderer.getWidth() > 2048 || renderer.getHeight() > 2048) {
                    Paint drawPaint = new Paint();
                    drawPaint.setFilterBitmap(true);

                    for (BitmapContainer bitmapContainer : renderer.getBitmapList()) {
                        canvas.drawBitmap(bitmapContainer.getBitmap(), bitmapContainer.getLeft(), bitmapContainer.getTop(), drawPaint);
                    }
                } else if (renderer.getBitmap() != null) {
                    canvas.drawBitmap(renderer.getBitmap(), 0, 0, null);
                }

                // The screenshot is taken from draw, so it captures the bitmap just painted. It
                // stays pending for as long as the toolbar's screenshot request remains set.
                if (toolbar.isScreenshotRequested()) {
                    try {
                        takeScreenshot();
                    } catch (IOException e) {
                        Log.e("RemoteRipple:", "Cannot save screenshot");
                        toolbar.dismissShooting();
                        Toast.makeText(context, R.string.screenshot_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Recomputes the fit levels and zoomMin for a new frame; zoomMax keeps the value set by init.
     */
    public void setScreenFrame(Rect frame) {
        screenFrame = frame;
        matrix.getValues(matrixValues);
        matrix.postTranslate(0, 0);
        setImageMatrix(matrix);
        zoomFit = (float) Math.min(screenFrame.width(), screenFrame.height()) / Math.min(width, height);
        zoomMin = (float) Math.min(screenFrame.width(), screenFrame.height()) / Math.max(width, height);
        zoomFitPortraitMax = (float) screenFrame.height() / height;
        zoomFitPortraitMin = (float) screenFrame.width() / width;
        zoomFitLandscapeMax = (float) screenFrame.width() / height;
        zoomFitLandscapeMin = (float) screenFrame.height() / width;

        toolbar.setScreenFrame(screenFrame);
        cursorView.updateCursorToolPosition();
    }

    public float getRemoteWidth() {
        return renderer != null ? renderer.getWidth() : 0;
    }

    public float getRemoteHeight() {
        return renderer != null ? renderer.getHeight() : 0;
    }

    /**
     * Stores the frame height minus the given height plus the toolbar's extended keyboard height:
     * with a 1920 px frame, 1100 given and 0 extended, 820 is stored.
     */
    public void updateKeyboardHeight(int keyboardHeight) {
        Log.d("Remote Ripple", "updateKeyboardHeight was called! keyboardHeight: " + keyboardHeight);
        this.keyboardHeight = screenFrame.height() - keyboardHeight + toolbar.getExtendedKeyboardHeight();
        toolbar.updateKeyboard(Math.abs(keyboardHeight));

    }

    /**
     * Moves the image to the origin and scales about it so matrixValues[0] becomes zoomFit in a
     * landscape frame or zoomFitPortraitMin otherwise; going from 2.0 to 0.5 uses a factor of
     * 0.25.
     */
    public void fitToScreen() {
        float scaleFitTo = screenFrame.width() > screenFrame.height() ? zoomFit : zoomFitPortraitMin;

        matrix.getValues(matrixValues);
        matrix.postTranslate(-matrixValues[2], -matrixValues[5]);
        float scaleFactor = (scaleFitTo * 1) / matrixValues[0];
        matrix.postScale(scaleFactor, scaleFactor);
        savedMatrix.set(matrix);
        matrix.getValues(matrixValues);
        setImageMatrix(matrix);
        toolbar.hideMainMenu();
        invalidate();
    }

    /**
     * cursorRepaint is nulled, so a repaintCursor posted afterwards gets a null Runnable. A
     * connecting dialog still showing is dismissed, as the session has stopped.
     */
    public void cleanResources() {
        if (connectionDialog != null) connectionDialog.dismiss();
        cursorRepaint = null;
        // Stops both invalidate threads and recycles the renderer's bitmaps; nulling the renderer
        // makes the null checks in repaint and input code skip their work.
        invalidateThread.stop();
        if (cursorInvalidateThread != null) cursorInvalidateThread.stop();
        if (renderer != null) renderer.recycle();
        renderer = null;
    }

    /**
     * A new dialog showing the host and port is built only when none is showing, so repeated calls
     * do not stack dialogs.
     */
    public void createConnectionDialog(ConnectionItemSettings connectionParams) {
        if (connectionDialog == null || !connectionDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.connecting)
                    .setMessage("HOST: " + connectionParams.getHost() + "\n" + "PORT: " + connectionParams.getPort());
            connectionDialog = builder.create();
            connectionDialog.show();
        }
    }

    /**
     * When DataDelegate.name is empty and the server reports a desktop name, that name is adopted
     * and written to the database for the current connection. The cursor is then pushed and the
     * connecting dialog dismissed, which lets touch input through.
     */
    public void endConnection() {
        if (connection != null && "".equals(DataDelegate.name)) {
            if (connection.getRemoteDesktopName() != null) {
                DataDelegate.name = connection.getRemoteDesktopName();
                ConnectionsDBAdapter database = new ConnectionsDBAdapter(getContext());
                database.open();
                database.updateConnectionItemName(DataDelegate.currentConnectionID, DataDelegate.name);
                database.close();
            }
        }
        repaintCursor();
        if (connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
        }
    }

    /**
     * Links the cursor view to this view and to the cached matrix values.
     */
    private void setCursorView(CursorView cursor) {
        cursorView = cursor;
        cursorView.setDesktopView(this);
        cursorView.setMatrixValues(matrixValues);

        // A separate InvalidateThread is started for the cursor view each time a cursor view is
        // attached; cleanResources stops it.
        cursorInvalidateThread = new InvalidateThread(cursor);
        new Thread(cursorInvalidateThread).start();
    }

    /**
     * Wraps the given increment in a new PointF; the no-argument form gives (0,0).
     */
    private PointF updateCoordinatesIncrement(float x, float y) {
        return new PointF(x, y);
    }

    private PointF updateCoordinatesIncrement() {
        return updateCoordinatesIncrement(0, 0);
    }

    /**
     * Pans the view when the pointer nears an edge. The edge band is the frame size divided by
     * SCROLL_BORDER_COEFFICIENT, and the step is clamped to the border limits and to
     * MAX_SCROLL_VELOCITY per call. With wideBorders, as for mouse hover, both bands are the frame
     * divided by 10.24, about 10%; otherwise they are 1/1024 of the frame.
     */
    public void scrollForAdvancedMode(float x, float y, boolean wideBorders) {
        PointF temporaryTranslation = new PointF();
        if (renderer == null) return;

        float verticalBorderDivisor = (wideBorders) ? SCROLL_BORDER_COEFFICIENT / 100 : SCROLL_BORDER_COEFFICIENT / 1;
        float horizontalBorderDivisor = (!wideBorders) ? SCROLL_BORDER_COEFFICIENT / 1 : SCROLL_BORDER_COEFFICIENT / 100;

        // The step grows with depth into the band. With a 1080 px wide frame and wide borders the
        // band is 1080 / 10.24 = 105.5 px, so x = 50 asks for 55.5 px before the border check and
        // the MAX_SCROLL_VELOCITY cap.
        if (x < screenFrame.width() / horizontalBorderDivisor) {
            temporaryTranslation.x = checkHorizontalConstrains((screenFrame.width() / horizontalBorderDivisor) - x);
        }
        if (x > screenFrame.width() - screenFrame.width() / horizontalBorderDivisor) {
            temporaryTranslation.x = checkHorizontalConstrains(-(x - (screenFrame.width() - screenFrame.width() / horizontalBorderDivisor)));
        }
        // Vertical bands are measured on the frame height minus keyboardHeight, so the lower band
        // moves up when that value grows.
        if (y < (screenFrame.height() - keyboardHeight) / verticalBorderDivisor) {
            temporaryTranslation.y = checkVerticalConstrains(((screenFrame.height() - keyboardHeight) / verticalBorderDivisor) - y);
        }
        if (y > screenFrame.height() - keyboardHeight - (screenFrame.height() - keyboardHeight) / verticalBorderDivisor) {
            temporaryTranslation.y = checkVerticalConstrains(-(y - (screenFrame.height() - keyboardHeight - (screenFrame.height() - keyboardHeight) / verticalBorderDivisor)));
        }
        // Scaling by MAX_SCROLL_VELOCITY / |t| keeps the sign: -55.5 with a cap of 20 becomes -20.
        if (Math.abs(temporaryTranslation.x) > MAX_SCROLL_VELOCITY) {
            temporaryTranslation.x *= MAX_SCROLL_VELOCITY / Math.abs(temporaryTranslation.x);
        }
        if (Math.abs(temporaryTranslation.y) > MAX_SCROLL_VELOCITY) {
            temporaryTranslation.y *= MAX_SCROLL_VELOCITY / Math.abs(temporaryTranslation.y);
        }
        matrix.postTranslate(temporaryTranslation.x, temporaryTranslation.y);
        matrix.getValues(matrixValues);
        renderer.getCursor().updatePosition();
        setImageMatrix(matrix);
    }

    public void scrollForAdvancedMode(float x, float y) {
        scrollForAdvancedMode(x, y, false);
    }

    private void scrollForAdvancedMode(MotionEvent event) {
        scrollForAdvancedMode(event.getX(), event.getY(), true);
    }

    /**
     * Derives the zoom levels from the frame and remote size. A 1080x1920 frame with a 1920x1080
     * desktop gives zoomFit 1, zoomMin 0.5625, zoomMax 1920 / 1080 * 5 = 8.89, portrait max 1.78,
     * portrait min 0.5625, and both landscape levels 1.
     */
    private void init(int w, int h) {
        width = w;
        height = h;

        getResources().getDisplayMetrics();

        zoomMax = (float) Math.max(screenFrame.width(), screenFrame.height()) / Math.min(width, height) * 5;
        zoomFit = (float) Math.min(screenFrame.width(), screenFrame.height()) / Math.min(width, height);
        zoomMin = (float) Math.min(screenFrame.width(), screenFrame.height()) / Math.max(width, height);
        zoomFitPortraitMax = (float) screenFrame.height() / height;
        zoomFitPortraitMin = (float) screenFrame.width() / width;
        zoomFitLandscapeMax = (float) screenFrame.width() / height;
        zoomFitLandscapeMin = (float) screenFrame.height() / width;

        Log.d("Remote Ripple. Snapping", "zoomFit:" + zoomFit);
        Log.d("Remote Ripple. Snapping", "zoomFitPortraitMax:" + zoomFitPortraitMax);
        Log.d("Remote Ripple. Snapping", "zoomFitPortraitMin:" + zoomFitPortraitMin);
        Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMax:" + zoomFitLandscapeMax);
        Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMin:" + zoomFitLandscapeMin);

    }

    /**
     * Splits the pan overshoot into CONSTRAIN_ITERATIONS steps and the zoom ratio into the
     * matching root, then posts a runnable that applies one step per pass and re-posts itself
     * until pan and zoom are inside their limits or a new touch sets stopSnapping. An 80 px
     * overshoot moves 10 px per pass.
     */
    private void constrainAll() {
        final float delta_x = Math.abs(checkHorizontalConstrains(0) / CONSTRAIN_ITERATIONS);
        final float delta_y = Math.abs(checkVerticalConstrains(0) / CONSTRAIN_ITERATIONS);
        final float max_delta = Math.max(delta_x, delta_y);
        final float coeff;
        if (checkZoomConstrains()) {
            coeff = 1;
        } else {
            // The zoom step is the eighth root of the ratio to the crossed limit: from 0.25 toward
            // zoomMin 0.5 it is 2^(1/8) ≈ 1.0905, and eight passes reach 0.5. It is fixed before
            // the animation starts.
            coeff = matrixValues[0] < zoomMin ? (float) Math.exp(Math.log(zoomMin / matrixValues[0]) / CONSTRAIN_ITERATIONS) :
                    (float) Math.exp(Math.log(zoomMax / matrixValues[0]) / CONSTRAIN_ITERATIONS);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (matrixValues[0] < zoomMin) {
                    // Zoom corrections scale about the view centre, so the middle of the screen
                    // stays put.
                    matrix.postScale(coeff, coeff, getWidth() / 2f, getHeight() / 2f);
                    matrix.getValues(matrixValues);
                } else if (matrixValues[0] > zoomMax) {
                    matrix.postScale(coeff, coeff, getWidth() / 2f, getHeight() / 2f);
                    matrix.getValues(matrixValues);
                }
                float horizontalDelta = checkHorizontalConstrains(0);
                float verticalDelta = checkVerticalConstrains(0);
                // Each axis moves by its fixed step toward the bound, or by the whole remaining
                // gap once that gap is smaller than max_delta, the larger of the two axis steps.
                if (horizontalDelta < 0) {
                    if (Math.abs(horizontalDelta) < max_delta) {
                        matrix.postTranslate(horizontalDelta, 0);
                        matrix.getValues(matrixValues);
                    } else {
                        matrix.postTranslate(-delta_x, 0);
                        matrix.getValues(matrixValues);
                    }
                } else if (horizontalDelta > 0) {
                    if (Math.abs(horizontalDelta) < max_delta) {
                        matrix.postTranslate(horizontalDelta, 0);
                        matrix.getValues(matrixValues);
                    } else {
                        matrix.postTranslate(delta_x, 0);
                        matrix.getValues(matrixValues);
                    }
                }
                if (verticalDelta < 0) {
                    if (Math.abs(verticalDelta) < max_delta) {
                        matrix.postTranslate(0, verticalDelta);
                        matrix.getValues(matrixValues);
                    } else {
                        matrix.postTranslate(0, -delta_y);
                        matrix.getValues(matrixValues);
                    }
                } else if (verticalDelta > 0) {
                    if (Math.abs(verticalDelta) < max_delta) {
                        matrix.postTranslate(0, verticalDelta);
                        matrix.getValues(matrixValues);
                    } else {
                        matrix.postTranslate(0, delta_y);
                        matrix.getValues(matrixValues);
                    }
                }
                if (renderer != null && renderer.getCursor() != null) {
                    renderer.getCursor().updatePosition();
                }

                // Keeping savedMatrix in step means a drag started after the animation begins from
                // the eased position.
                savedMatrix.set(matrix);
                setImageMatrix(matrix);
                // Re-posts while any pan correction remains or the zoom is outside its limits,
                // unless a finger is down.
                if (!stopSnapping && (horizontalDelta != 0 || verticalDelta != 0 || checkZoomConstrains() != true)) {
                    post(this);
                }
            }
        });
    }

    /**
     * If the remote right edge (remote x = width) would land within 14 px of the view's right
     * edge, the scroll is adjusted to line it up exactly: a view 1080 wide with the edge landing
     * at 1090 loses 10 px of scroll. The bottom edge is snapped the same way.
     */
    private PointF snapToBorders(PointF currentScroll) {
        if (Utils.convertXRemoteToDevice(matrixValues, width) + currentScroll.x < getWidth()+14 &&
                Utils.convertXRemoteToDevice(matrixValues, width) + currentScroll.x > getWidth()-14) {
            currentScroll.x = getWidth() - Utils.convertXRemoteToDevice(matrixValues, width);
        }
        if (Utils.convertYRemoteToDevice(matrixValues, height) + currentScroll.y < getHeight()+14 &&
                Utils.convertYRemoteToDevice(matrixValues, height) + currentScroll.y > getHeight()-14) {
            currentScroll.y = getHeight() - Utils.convertYRemoteToDevice(matrixValues, height);
        }
        return currentScroll;
    }

    /**
     * Adjusts a requested horizontal move so the remote right edge stays at or right of the view's
     * middle and the left edge at or left of 0; the left check wins when both apply. With delta 0
     * it returns the correction needed now, such as -30 when the left edge sits at 30 px.
     * getWidth() / 2 is integer division.
     */
    private float checkHorizontalConstrains(float delta) {
        float constrained = delta;
        if (Utils.convertXRemoteToDevice(matrixValues, width) + delta < getWidth() / 2) {
            constrained = getWidth() / 2 - Utils.convertXRemoteToDevice(matrixValues, width);
        }
        // the left border check uses the requested delta
        if (Utils.convertXRemoteToDevice(matrixValues, 0) + delta > 0) {
            constrained = 0 - Utils.convertXRemoteToDevice(matrixValues, 0);
        }
        return constrained;
    }

    /**
     * The bottom edge must stay at or below half the visible height (view height minus
     * keyboardHeight); when the scaled image is shorter than that half, matrixValues[0] * height
     * is the bottom target instead. The top edge may not move below 0.
     */
    private float checkVerticalConstrains(float delta) {
        float constrained = delta;
        if (Utils.convertYRemoteToDevice(matrixValues, height) + delta < (getHeight() - keyboardHeight) / 2) {
            if (matrixValues[0] * height > (getHeight() - keyboardHeight) / 2) {
                constrained = (getHeight() - keyboardHeight) / 2 - Utils.convertYRemoteToDevice(matrixValues, height);
            } else {
                constrained = matrixValues[0] * height - Utils.convertYRemoteToDevice(matrixValues, height);
            }
        }
        // the top border check uses the requested delta
        if (Utils.convertYRemoteToDevice(matrixValues, 0) + delta > 0) {
            constrained = 0 - Utils.convertYRemoteToDevice(matrixValues, 0);
        }
        return constrained;
    }

    /**
     * The bounds are inclusive, so a zoom exactly at zoomMin or zoomMax counts as inside.
     */
    private boolean checkZoomConstrains() {
        // Tests only matrixValues[0]; constrainAll uses it both to choose the zoom step and to
        // keep its animation going.
        return matrixValues[0] >= zoomMin && matrixValues[0] <= zoomMax;
    }

    /**
     * Raises a scale that would drop below zoomMin to exactly zoomMin and snaps one within 2% of a
     * fit level onto it, checking zoomFit first. With zoomFit 1 and a current 0.9, a scale of 1.12
     * gives 1.008, so it becomes 1 / 0.9 and lands exactly on 1. Zooms past zoomMax are left to
     * constrainAll.
     */
    private float snapScale(float scale) {
        if (matrixValues[0] * scale < zoomMin) {
            scale = zoomMin / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomMin");
        } else if (matrixValues[0] * scale > zoomFit * 0.98f && matrixValues[0] * scale < zoomFit * 1.02f) {
            scale = zoomFit / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFit");
        } else if (matrixValues[0] * scale > zoomFitPortraitMax * 0.98f && matrixValues[0] * scale < zoomFitPortraitMax * 1.02f) {
            scale = zoomFitPortraitMax / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitPortraitMax");
        } else if (matrixValues[0] * scale > zoomFitPortraitMin * 0.98f && matrixValues[0] * scale < zoomFitPortraitMin * 1.02f) {
            scale = zoomFitPortraitMin / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitPortraitMin");
        } else if (matrixValues[0] * scale > zoomFitLandscapeMax * 0.98f && matrixValues[0] * scale < zoomFitLandscapeMax * 1.02f) {
            scale = zoomFitLandscapeMax / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMax");
        } else if (matrixValues[0] * scale > 0.98f * zoomFitLandscapeMin && matrixValues[0] * scale < 1.02f * zoomFitLandscapeMin) {
            scale = zoomFitLandscapeMin / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMin");
        }

        return scale;
    }

    /**
     * Euclidean distance between pointers 0 and 1: (0,0) and (30,40) give 50.
     */
    private float calculateLengthBetweenFingers(WrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of pointers 0 and 1 into point.
     */
    private void calculateMiddlePoint(PointF point, WrapMotionEvent event) {
        point.set(
                (event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Angle in radians of the line from start to end, from atan2, ranging from -π to π.
     */
    private float calculateFingersAngle(PointF start, PointF end) {

        return (float) Math.atan2(end.y - start.y, end.x - start.x);
    }

}
