/*
 * Creates and migrates the SQLite schema for a single connections table that holds saved
 * connection settings. SQLiteOpenHelper calls onCreate when no database file exists, and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. Fresh installs get the full current
 * schema in one statement. Older databases get their missing columns through the ALTER batches,
 * which are applied cumulatively by version threshold.
 */
package com.ralrolor.common.backend.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema for a fresh database. It must already contain every column added by the ALTER
	 * batches, so that new and upgraded databases end up with the same columns. The bpp column
	 * cannot be null and defaults to 16.
	 */
	private static final String CREATE_TABLE_CONNECTIONS =
			"create table connections (" +

			"_id integer primary key autoincrement, " +

					"name text not null, host text key not null, " +
					"port text not null, password text, mode integer, " +
					"description text not null, encoder integer, allow_jpeg integer, " +
					"copy_rect integer, cursor_position_x real, cursor_position_y real, " +
					"ssh_host text, ssh_port int default 0, ssh_username text, " +
					"ssh_password text, ssh_fingerprint text, ssh_usage int default 0, " +
					" matrix_0 real, " +
					" matrix_1 real, " +
					" matrix_2 real, " +
					" matrix_3 real, " +
					" matrix_4 real, " +
					" matrix_5 real, " +
					" matrix_6 real, " +
					" matrix_7 real, " +
					" matrix_8 real, " +
					" pinned_flag int default 0, " +
					" mouse_hidden_flag int default 0, " +
					"resolution_width integer, resolution_height integer, last_touched_date text, " +
					"bpp integer not null default 16);";


	public static final String DATABASE_NAME = "rippledb";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases. Each raise
	 * needs a new ALTER batch and a matching guard in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 12;

	/**
	 * Columns added when the stored version is below 11.
	 */
	private static final String[] ALTER_TABLE_TO_V11 = new String[] {
			"alter table connections add column cursor_position_x real;",
			"alter table connections add column cursor_position_y real;",
			"alter table connections add column matrix_0 real;",
			"alter table connections add column matrix_1 real;",
			"alter table connections add column matrix_2 real;",
			"alter table connections add column matrix_3 real;",
			"alter table connections add column matrix_4 real;",
			"alter table connections add column matrix_5 real;",
			"alter table connections add column matrix_6 real;",
			"alter table connections add column matrix_7 real;",
			"alter table connections add column matrix_8 real;",
			" alter table connections add column resolution_width integer;",
			" alter table connections add column resolution_height integer;",
			" alter table connections add column ssh_host text;",
			" alter table connections add column ssh_port int default 0;",
			" alter table connections add column ssh_username text;",
			" alter table connections add column ssh_password text;",
			" alter table connections add column ssh_fingerprint text;",
			" alter table connections add column ssh_usage int default 0;"
	};

	/**
	 * Columns added when the stored version is below 12.
	 */
	private static final String[] ALTER_TABLE_TO_V12 = new String[] {
			"alter table connections add column pinned_flag int default 0;",
			"alter table connections add column mouse_hidden_flag int default 0;"
	};

	DatabaseHelper(Context context) {
		// Passing a null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failure is logged rather than thrown, so onCreate still returns normally.
		try {
			db.execSQL(CREATE_TABLE_CONNECTIONS);
		} catch (SQLiteException ex) {
			Log.e("SQLiteException", "Error during table creation: ", ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(getClass().getName(), "Upgrade db from " + oldVersion + " to " + newVersion);

		// The guards are separate ifs rather than else-if, so a version 10 database runs the v11
		// batch and then the v12 batch, in that order.
		if (oldVersion < 11)
			updateDatabase(db, ALTER_TABLE_TO_V11);

        if (oldVersion < 12)
            updateDatabase(db, ALTER_TABLE_TO_V12);
	}
	
    /**
     * Each statement runs in its own try block. If one ALTER fails, for example because its column
     * already exists, it is logged and the remaining statements still run.
     */
    private void updateDatabase(SQLiteDatabase db, String[] statements) {
        for (String statement : statements) {
            try {
                db.execSQL(statement);
            } catch (Exception ex) {
                Log.e("Remote Ripple", "Exception during database update: ", ex);
            }
        }
    }
}
