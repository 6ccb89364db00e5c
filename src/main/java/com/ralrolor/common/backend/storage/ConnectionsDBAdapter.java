/*
 * Stores saved connections in the SQLite table "connections" and converts between rows and
 * ConnectionItemSettings. open must run first, since it creates the DatabaseHelper and the
 * writable database every other method uses, and close releases them. Whole settings go in through
 * saveConnection or updateConnection, which update an existing row or insert a new one, while
 * narrower methods rewrite single columns such as the password, mode, image quality, fingerprint,
 * cursor state or last-touched value. Reads rebuild settings objects with
 * constructConnectionItemSettings over the CONNECTION_ITEM_FIELDS projection, and selectAllRows
 * lists them ordered by the last-touched value, highest first.
 */
package com.ralrolor.common.backend.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralrolor.common.backend.ViewerMode;
import com.ralrolor.common.backend.connection.Connection;
import com.ralrolor.common.backend.connection.ImageQuality;

import java.util.ArrayList;

public class ConnectionsDBAdapter {

    private static final String TABLE_NAME = "connections";
    private static final String KEY_ROWID = "_id";
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    private static final String KEY_ENCODER = "encoder";
    private static final String KEY_COPY_RECT = "copy_rect";
    /**
     * The image quality id lives in the column named bpp.
     */
    private static final String KEY_IMAGE_QUALITY = "bpp";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_MODE = "mode";
    public static final String KEY_NAME = "name";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SSH_USERNAME = "ssh_username";
    public static final String KEY_SSH_FINGERPRINT = "ssh_fingerprint";
    public static final String KEY_SSH_PASSWORD = "ssh_password";
    public static final String KEY_SSH_PORT = "ssh_port";
    public static final String KEY_SSH_HOST = "ssh_host";
    public static final String KEY_SSH_USAGE = "ssh_usage";
    private static final String KEY_CURSOR_X = "cursor_position_x";
    private static final String KEY_CURSOR_Y = "cursor_position_y";
    /**
     * Format for the nine matrix columns matrix_0 through matrix_8.
     */
    private static final String KEY_MATRIX_FORMAT = "matrix_%d";
    private static final String KEY_RESOLUTION_WIDTH = "resolution_width";
    private static final String KEY_RESOLUTION_HEIGHT = "resolution_height";
    private static final String KEY_PINNED_FLAG = "pinned_flag";
    private static final String KEY_MOUSE_HIDDEN_FLAG = "mouse_hidden_flag";
    /**
     * Written only by updateLastTouchedDate and used only for ordering in selectAllRows; it is not
     * part of the projection.
     */
    private static final String KEY_LAST_TOUCHED_DATE = "last_touched_date";
    private static final String KEY_ALLOW_JPEG = "allow_jpeg";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private final Context context;

    /**
     * Every column constructConnectionItemSettings looks up by name must appear here, because
     * getColumnIndex returns -1 for a column missing from the projection.
     */
    private static final String[] CONNECTION_ITEM_FIELDS =
            new String[]{KEY_ROWID, KEY_HOST, KEY_PORT, KEY_ENCODER, KEY_COPY_RECT,
                    KEY_CURSOR_X, KEY_CURSOR_Y,
                    String.format(KEY_MATRIX_FORMAT, 0), String.format(KEY_MATRIX_FORMAT, 1),
                    String.format(KEY_MATRIX_FORMAT, 2), String.format(KEY_MATRIX_FORMAT, 3),
                    String.format(KEY_MATRIX_FORMAT, 4), String.format(KEY_MATRIX_FORMAT, 5),
                    String.format(KEY_MATRIX_FORMAT, 6), String.format(KEY_MATRIX_FORMAT, 7),
                    String.format(KEY_MATRIX_FORMAT, 8),
                    KEY_RESOLUTION_WIDTH, KEY_RESOLUTION_HEIGHT, KEY_PINNED_FLAG, KEY_MOUSE_HIDDEN_FLAG,
                    KEY_IMAGE_QUALITY, KEY_DESCRIPTION, KEY_MODE, KEY_NAME, KEY_PASSWORD,
                    KEY_SSH_USAGE, KEY_SSH_USERNAME, KEY_SSH_HOST, KEY_SSH_PORT, KEY_SSH_PASSWORD,
                    KEY_SSH_FINGERPRINT
            };

    public ConnectionsDBAdapter(Context context) {
        this.context = context;
    }

    /**
     * Must be called before any other method, since database is null until here; it returns this
     * so a caller can chain it onto the constructor.
     */
    public ConnectionsDBAdapter open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes through the helper, which owns the database opened in open.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * A null where clause deletes every row.
     */
    public void removeAllRows() {
        database.delete(TABLE_NAME, null, null);
    }

    /**
     * Deletes the row whose _id equals id; nothing happens if no row matches.
     */
    public void removeConnection(String id) {
        database.delete(TABLE_NAME, KEY_ROWID + "=" + id, null);
    }

    /**
     * selectAllRows sorts on this column in descending order, so the row with the greatest stored
     * value comes first.
     */
    public void updateLastTouchedDate(String id, String nowDateTime) {
        ContentValues args = new ContentValues();
        args.put(KEY_LAST_TOUCHED_DATE, nowDateTime);
        database.update(TABLE_NAME, args, KEY_ROWID + " = " + id, null);
    }

    /**
     * Writes cursor x and y, the nine matrix values, the resolution and both flags in one update;
     * the matrix array must hold at least nine entries.
     */
    public void saveConnectionState(String id, CursorPosition position, boolean isPinned, boolean isMouseHidden) {
        ContentValues args = new ContentValues();
        args.put(KEY_CURSOR_X, position.getCursorPositionX());
        args.put(KEY_CURSOR_Y, position.getCursorPositionY());
        for (int i = 0; i < 9; i++)
            args.put(String.format(KEY_MATRIX_FORMAT, i), position.getMatrixValues()[i]);
        args.put(KEY_RESOLUTION_WIDTH, position.getResolutionWidth());
        args.put(KEY_RESOLUTION_HEIGHT, position.getResolutionHeight());
        // Booleans go in through ContentValues and come back in constructConnectionItemSettings as
        // integers compared with 1.
        args.put(KEY_PINNED_FLAG, isPinned);
        args.put(KEY_MOUSE_HIDDEN_FLAG, isMouseHidden);
        database.update(TABLE_NAME, args, KEY_ROWID + " = " + id, null);
    }

    /**
     * Uses the id carried by the settings; for objects not read from the database it is null, so
     * the lookup finds no row and a new one is inserted.
     */
    public String saveConnection(ConnectionItemSettings connectionSettings) {
        return updateConnection(connectionSettings.getId(), connectionSettings);
    }

    /**
     * Returns the id of the row written: the given id when a row with it exists, otherwise
     * insert's new row id as text, which is "-1" if the insert fails. If an exception is thrown,
     * it is logged and the given id is returned unchanged.
     */
    public String updateConnection(String id, ConnectionItemSettings connectionSettings) {

        String newId = id;

        boolean rowExists = checkIdForExistence(newId);

        ContentValues initialValues = generateContentValues(connectionSettings);

        try {
            if (rowExists) {
                database.update(TABLE_NAME, initialValues, KEY_ROWID + " = " + newId, null);
            } else {
                // insert returns a long row id; concatenating it with "" turns it into the string
                // id form the rest of the class uses.
                newId = "" + database.insert(TABLE_NAME, null, initialValues);
            }
        } catch (Exception e) {
            Log.e("Remote Ripple", "Could update connection with host/port! Check updateConnection method!");
        }

        return newId;
    }

    /**
     * Queries only the host column, since any column is enough; a first row means the id exists.
     * With a null id the where clause reads "_id = null", which matches no row in SQLite.
     */
    private boolean checkIdForExistence(String id) {
        boolean rowExists = false;

        Cursor cursor = database.query(
                TABLE_NAME,
                new String[]{KEY_HOST},
                KEY_ROWID + " = " + id,
                null, null, null, null, null
        );

        if (cursor.moveToFirst()) {
            rowExists = true;
        }

        cursor.close();

        return rowExists;
    }

    public ArrayList<ConnectionItemSettings> selectAllRows() {

        ArrayList<ConnectionItemSettings> result = new ArrayList<ConnectionItemSettings>();

        // The rows are sorted by last_touched_date in descending order; a column does not need to
        // be in the projection to sort on it.
        Cursor cursor = database.query(
                TABLE_NAME,
                CONNECTION_ITEM_FIELDS,
                null, null, null, null, "last_touched_date DESC", null
        );
        // moveToFirst followed by moveToNext visits each row once; an empty table gives an empty
        // list.
        if (cursor.moveToFirst()) {
            addConnectionToResult(cursor, result);
            while (cursor.moveToNext()) {
                addConnectionToResult(cursor, result);
            }
        }
        cursor.close();

        return result;
    }

    public void saveFingerprint(String id, String fingerPrint) {
        ContentValues args = new ContentValues();
        args.put(KEY_SSH_FINGERPRINT, fingerPrint);
        database.update(TABLE_NAME, args, KEY_ROWID + " = " + id, null);
    }

    /**
     * Returns null when no row has this id or when the column is empty.
     */
    public String getFingerprint(String id) {
        String fingerPrint = null;
        Cursor cursor = database.query(
                TABLE_NAME,
                new String[]{KEY_HOST, KEY_SSH_FINGERPRINT},
                KEY_ROWID + " = " + id,
                null, null, null, null, null

        );
        if (cursor.moveToFirst()) {
            fingerPrint = cursor.getString(cursor.getColumnIndex(KEY_SSH_FINGERPRINT));

        }

        cursor.close();

        return fingerPrint;
    }

    public void updatePassword(String id, String password) {

        ContentValues initialValues = createContentValues(password);

        database.update(TABLE_NAME, initialValues, KEY_ROWID + " = " + id, null);
    }

    /**
     * Reads by position 1, which is KEY_PASSWORD in this two-column projection; returns an empty
     * string when no row matches.
     */
    public String getPassword(String id) {
        Cursor cursor = database.query(
                TABLE_NAME,
                new String[]{KEY_HOST, KEY_PASSWORD},
                KEY_ROWID + " = " + id,
                null, null, null, null, null

        );
        String password = "";
        if (cursor.moveToFirst()) {
            password = cursor.getString(1);
        }
        cursor.close();
        return password;
    }

    /**
     * The description is rebuilt from the stored host and port with the new mode, so it matches
     * what generateContentValues would produce; the row must exist, since getHostById and
     * getPortById read its first row.
     */
    public void saveMode(String id, int mode) {
        ContentValues args = new ContentValues();
        args.put(KEY_MODE, mode);
        args.put(KEY_DESCRIPTION, generateDescription(getHostById(id), getPortById(id), mode));
        database.update(TABLE_NAME, args, KEY_ROWID + " = " + id, null);
    }

    /**
     * Only the name column changes; the description does not contain the name, so it stays as it
     * is.
     */
    public void updateConnectionItemName(String id, String connectionItemName) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, connectionItemName);
        database.update(TABLE_NAME, args, KEY_ROWID + " = " + id, null);
    }

    /**
     * True when insert returns a positive row id; insert returns -1 on failure.
     */
    private boolean insertConnectionItem(ContentValues args) {
        return database.insert(TABLE_NAME, null, args) > 0;
    }

    /**
     * The value given as imageQualityId goes into the image quality column, replacing the stored
     * quality id.
     */
    public void updateConnectionItemSettings(String id, int encoding, boolean copyRect, int imageQualityId) {
        ContentValues args = new ContentValues();
        args.put(KEY_ENCODER, encoding);
        // Stored as 1 or 0; constructConnectionItemSettings treats any nonzero value as true.
        args.put(KEY_COPY_RECT, copyRect ? 1 : 0);
        args.put(KEY_IMAGE_QUALITY, imageQualityId);
        database.update(TABLE_NAME, args, KEY_ROWID + " = " + id, null);
    }

    /**
     * Returns null when no row has this id.
     */
    public ConnectionItemSettings getConnectionItemSettings(String id) {

        ConnectionItemSettings connectionItemSettings = null;

        Cursor cursor = database.query(
                TABLE_NAME,
                CONNECTION_ITEM_FIELDS,
                KEY_ROWID + " = " + id,
                null,
                null,
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            connectionItemSettings = constructConnectionItemSettings(cursor);
        }

        cursor.close();

        return connectionItemSettings;
    }

    /**
     * Falls back to the AUTO_QUALITY id when no row matches, then maps the id through
     * ImageQuality.getById.
     */
    public ImageQuality getImageQuality(String id) {

        int qualityId = ImageQuality.AUTO_QUALITY.getId();

        Cursor cursor = database.query(
                TABLE_NAME,
                new String[] {KEY_IMAGE_QUALITY},
                KEY_ROWID + " = " + id,
                null, null, null, null, null
        );

        if (cursor.moveToFirst()) {
            qualityId = cursor.getInt(0);
        }

        cursor.close();

        return ImageQuality.getById(qualityId);
    }

    public void updateImageQuality(String id, ImageQuality imageQuality) {
        ContentValues args = new ContentValues();
        args.put(KEY_IMAGE_QUALITY, imageQuality.getId());
        database.update(TABLE_NAME, args, KEY_ROWID + " = " + id, null);
    }

    /**
     * Builds an update that holds only the password column.
     */
    private ContentValues createContentValues(String password) {
        ContentValues args = new ContentValues();
        args.put(KEY_PASSWORD, password);
        return args;
    }

    /**
     * Example: host "pc" with the default port and basic mode gives "pc"; a port p other than the
     * default with basic mode gives "pc (port p)"; adding a non-basic mode gives "pc (port p, "
     * plus the mode's readable name and ")". The same two conditions open and close the
     * parentheses, so the two always pair.
     */
    private String generateDescription(String host, int port, int mode) {

        StringBuilder sb = new StringBuilder();

        sb.append(host);
        if (port != Connection.DEFAULT_PORT_NUMBER || mode != ViewerMode.BASIC_MODE) {
            sb.append(" (");
        }

        if (port != Connection.DEFAULT_PORT_NUMBER) {
            sb.append("port ");
            sb.append(port);
        }

        if (mode != ViewerMode.BASIC_MODE) {
            // The comma is written only when a port part comes before the mode.
            if (port != Connection.DEFAULT_PORT_NUMBER) {
                sb.append(", ");
            }
            sb.append(ViewerMode.getHumanReadableMode(mode));
        }

        if (port != Connection.DEFAULT_PORT_NUMBER || mode != ViewerMode.BASIC_MODE) {
            sb.append(")");
        }

        return sb.toString();
    }

    private String getHostById(String id) {
        Cursor cursor = database.query(TABLE_NAME, new String[]{KEY_HOST}, KEY_ROWID + " = " + id, null, null, null, null, null);
        cursor.moveToFirst();
        String host = cursor.getString(cursor.getColumnIndex(KEY_HOST));
        cursor.close();

        return host;
    }

    /**
     * The port is stored as text (see generateContentValues), so it is read as a string and
     * parsed.
     */
    private int getPortById(String id) {
        Cursor cursor = database.query(TABLE_NAME, new String[]{KEY_PORT}, KEY_ROWID + " = " + id, null, null, null, null, null);
        cursor.moveToFirst();
        int port = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PORT)));
        cursor.close();

        return port;
    }

    private void addConnectionToResult(Cursor cursor, ArrayList<ConnectionItemSettings> result) {
        result.add(constructConnectionItemSettings(cursor));
    }

    /**
     * Reads every column by name, so the column order in CONNECTION_ITEM_FIELDS does not matter;
     * the cursor must already be positioned on a row.
     */
    private ConnectionItemSettings constructConnectionItemSettings(Cursor cursor) {
        float cursorPositionX = cursor.getFloat(cursor.getColumnIndex(KEY_CURSOR_X));
        float cursorPositionY = cursor.getFloat(cursor.getColumnIndex(KEY_CURSOR_Y));

        float[] matrixValues = new float[9];
        for (int i = 0; i < 9; i++) {
            matrixValues[i] = cursor.getFloat(cursor.getColumnIndex(String.format(KEY_MATRIX_FORMAT, i)));
        }

        int resolutionWidth = cursor.getInt(cursor.getColumnIndex(KEY_RESOLUTION_WIDTH));
        int resolutionHeight = cursor.getInt(cursor.getColumnIndex(KEY_RESOLUTION_HEIGHT));
        boolean pinnedFlag = cursor.getInt(cursor.getColumnIndex(KEY_PINNED_FLAG)) == 1;
        boolean mouseHiddenFlag = cursor.getInt(cursor.getColumnIndex(KEY_MOUSE_HIDDEN_FLAG)) == 1;

        CursorPosition cursorPosition = new CursorPosition(cursorPositionX, cursorPositionY, matrixValues,
                resolutionWidth, resolutionHeight);

        // Argument order must match the nineteen-argument ConnectionItemSettings constructor;
        // copy-rect counts as true for any nonzero value, while SSH usage and the two flags must
        // be exactly 1.
        return new ConnectionItemSettings(
                        cursor.getString(cursor.getColumnIndex(KEY_ROWID)),
                        cursor.getString(cursor.getColumnIndex(KEY_HOST)),
                        Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PORT))),
                        cursor.getInt(cursor.getColumnIndex(KEY_ENCODER)),
                        cursor.getInt(cursor.getColumnIndex(KEY_COPY_RECT)) != 0,
                        ImageQuality.getById(cursor.getInt(cursor.getColumnIndex(KEY_IMAGE_QUALITY))),
                        cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)),
                        cursor.getInt(cursor.getColumnIndex(KEY_MODE)),
                        cursor.getString(cursor.getColumnIndex(KEY_NAME)),
                        cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)),
                        cursorPosition,
                        pinnedFlag, mouseHiddenFlag,
                        cursor.getInt(cursor.getColumnIndex(KEY_SSH_USAGE)) == 1,
                        cursor.getString(cursor.getColumnIndex(KEY_SSH_USERNAME)),
                        cursor.getString(cursor.getColumnIndex(KEY_SSH_HOST)),
                        cursor.getInt(cursor.getColumnIndex(KEY_SSH_PORT)),
                        cursor.getString(cursor.getColumnIndex(KEY_SSH_PASSWORD)),
                        cursor.getString(cursor.getColumnIndex(KEY_SSH_FINGERPRINT))
                );
    }

    /**
     * Leaves out the row id, copy-rect, cursor state and fingerprint, so updateConnection keeps
     * their stored values on an existing row; those columns are written by
     * updateConnectionItemSettings, saveConnectionState and saveFingerprint.
     */
    private ContentValues generateContentValues(ConnectionItemSettings connectionSettings) {

        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_NAME, connectionSettings.getName());
        initialValues.put(KEY_HOST, connectionSettings.getHost());
        // The port is stored as text and parsed back with Integer.parseInt on read.
        initialValues.put(KEY_PORT, "" + connectionSettings.getPort());
        initialValues.put(KEY_PASSWORD, connectionSettings.getPassword());
        initialValues.put(KEY_ENCODER, connectionSettings.getEncoder());
        // imageQuality must be set on the settings, since its id is read here.
        initialValues.put(KEY_IMAGE_QUALITY, connectionSettings.getImageQuality().getId());
        initialValues.put(KEY_MODE, connectionSettings.getMode());
        initialValues.put(KEY_SSH_USAGE, connectionSettings.isUseSsh() ? 1 : 0);
        // The description is always regenerated here from host, port and mode; the object's own
        // description is not stored.
        initialValues.put(KEY_DESCRIPTION, generateDescription(connectionSettings.getHost(), connectionSettings.getPort(), connectionSettings.getMode()));
        initialValues.put(KEY_PINNED_FLAG, connectionSettings.isPinned());
        initialValues.put(KEY_MOUSE_HIDDEN_FLAG, connectionSettings.isMouseHidden());

        // SSH columns are written only when tunnelling is on, so turning it off leaves the earlier
        // SSH host, port, user and password in an existing row.
        if(connectionSettings.isUseSsh()) {
            initialValues.put(KEY_SSH_HOST, connectionSettings.getSshHostName());
            initialValues.put(KEY_SSH_PORT, connectionSettings.getSshPortNumber());
            initialValues.put(KEY_SSH_USERNAME, connectionSettings.getSshUserName());
            initialValues.put(KEY_SSH_PASSWORD, connectionSettings.getSshPassword());
        }

        return initialValues;
    }
}
