/*
 * Stores app settings in one SQLite table, generic_settings, inside the synonix.db database. The
 * caller supplies the schema version. SQLiteOpenHelper runs onCreate when the database is first
 * created, and runs onUpgrade when the supplied version is higher than the stored one; onUpgrade
 * discards the old table together with its rows.
 */
package com.synonix.glueanalyzercc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "synonix.db";
    /**
     * _ID comes from BaseColumns and is the integer primary key. The remaining columns are plain
     * INTEGER or TEXT, with no NOT NULL or default values, so any of them can read back as null.
     */
    private static final String SQL_CREATE_GENERIC_SETTINGS = "CREATE TABLE " + GenericSettings.TABLE_NAME + " (" +
            GenericSettings._ID + " INTEGER PRIMARY KEY," +
            GenericSettings.COLUMN_NAME_REFRESH_INTERVAL + " INTEGER," +
            GenericSettings.COLUMN_NAME_CALIBRATION_NUM + " INTEGER," +
            GenericSettings.COLUMN_NAME_PASSWORD_VALID_DURATION + " INTEGER," +
            GenericSettings.COLUMN_NAME_PASSWORD + " TEXT," +
            GenericSettings.COLUMN_NAME_REPORTED_HISTORY_TIME_STAMP + " INTEGER," +
            GenericSettings.COLUMN_NAME_LAST_SETTINGS_NAME + " TEXT" +
            ")";

    /**
     * codeVersion becomes the database version, and SQLiteOpenHelper rejects values below 1.
     */
    public DbHelper(Context context, int codeVersion) {
        super(context, DATABASE_NAME, null, codeVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_GENERIC_SETTINGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreates the table: the old version's table is dropped first, so CREATE TABLE does not
        // fail on it.
        db.execSQL("DROP TABLE IF EXISTS " + GenericSettings.TABLE_NAME);
        // No column values are carried over, so every stored setting, the password column
        // included, is lost on an upgrade and has to be written again.
        onCreate(db);
    }

    public static class GenericSettings implements BaseColumns {
        public static final String TABLE_NAME = "generic_settings";
        public static final String COLUMN_NAME_REFRESH_INTERVAL = "refreshInterval";
        public static final String COLUMN_NAME_CALIBRATION_NUM = "calibrationNum";
        public static final String COLUMN_NAME_PASSWORD_VALID_DURATION = "passwordValidDuration";
        public static final String COLUMN_NAME_PASSWORD = "password";
        public static final String COLUMN_NAME_REPORTED_HISTORY_TIME_STAMP = "reportedHistoryTimeStamp";
        public static final String COLUMN_NAME_LAST_SETTINGS_NAME = "last_settings_name";
    }
}
