/*
 * Bundles the remembered cursor point, nine matrix values and the remote resolution for one
 * connection; ConnectionsDBAdapter writes it column by column in saveConnectionState and rebuilds
 * it from columns in constructConnectionItemSettings.
 */
package com.ralrolor.common.backend.storage;

import android.graphics.Point;
import android.graphics.PointF;

public class CursorPosition {
    private float cursorPositionX;
    private float cursorPositionY;
    private float[] matrixValues;
    private int resolutionWidth;
    private int resolutionHeight;

    public CursorPosition(float cursorPositionX, float cursorPositionY, float[] matrixValues,
                          int resolutionWidth, int resolutionHeight) {
        this.cursorPositionX = cursorPositionX;
        this.cursorPositionY = cursorPositionY;
        // The array reference is kept as given, not copied, so later changes to the caller's array
        // show through getMatrixValues.
        this.matrixValues = matrixValues;
        this.resolutionWidth = resolutionWidth;
        this.resolutionHeight = resolutionHeight;
    }

    /**
     * Takes the same data from Android point objects: the PointF's x and y become the cursor
     * position, and the Point's x and y become the resolution width and height.
     */
    public CursorPosition(PointF cursorPosition, float[] matrixValues, Point realResolution) {
        this.cursorPositionX = cursorPosition.x;
        this.cursorPositionY = cursorPosition.y;
        this.matrixValues = matrixValues;
        this.resolutionWidth = realResolution.x;
        this.resolutionHeight = realResolution.y;
    }

    public float getCursorPositionX() {
        return cursorPositionX;
    }

    public float getCursorPositionY() {
        return cursorPositionY;
    }

    public float[] getMatrixValues() {
        return matrixValues;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }
}
