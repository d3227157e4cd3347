package it.valrador.pizzaboyscpro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores per-ROM settings as text name/value pairs keyed by ROM checksum in per_rom_settings.db.
 */
public class PerROMSettingsDB {

    public class ROMSetting
    {
        public int id;
        public int checksum;
        public String name;
        public String value;
    }


    private static final String TAG = "PizzaROMSettingsDB";




    public static class ROMSettingEntry implements BaseColumns {
        static final String TABLE_NAME = "rom_setting";
        static final String COLUMN_NAME_CHECKSUM = "checksum";
        static final String COLUMN_NAME_NAME = "name";
        static final String COLUMN_NAME_VALUE = "value";
    }

    public static class ROMSettingHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "per_rom_settings.db";

        /**
         * Nothing in the schema makes (checksum, name) unique; getROMSetting and update insert
         * only when no matching row exists.
         */
        private static final String     SQL_CREATE_ENTRIES =
                "CREATE TABLE " + ROMSettingEntry.TABLE_NAME + " (" +
                        ROMSettingEntry._ID + " INTEGER PRIMARY KEY," +
                        ROMSettingEntry.COLUMN_NAME_CHECKSUM + " INTEGER," +
                        ROMSettingEntry.COLUMN_NAME_NAME + " TEXT," +
                        ROMSettingEntry.COLUMN_NAME_VALUE + " TEXT)";

        private static final String     SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + ROMSettingEntry.TABLE_NAME;

        public static String getStaticDatabaseName()
        {
            return DATABASE_NAME;
        }

        public ROMSettingHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Only version 1 exists, so there is nothing to migrate.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Called SQLite onUpgrade");
        }


    }
    private final ROMSettingHelper helper;
    public PerROMSettingsDB(Context context)
    {
        helper = new ROMSettingHelper(context);
    }


    /**
     * Returns every setting saved for one ROM, in no guaranteed order; the list is empty when none
     * exist.
     */
    public List<ROMSetting> getListROMSetting(int crc) {
        if (helper == null) {
            return null;
        }

        SQLiteDatabase db = helper.getReadableDatabase();

        String[] projection = {
                ROMSettingEntry._ID,
                ROMSettingEntry.COLUMN_NAME_CHECKSUM,
                ROMSettingEntry.COLUMN_NAME_NAME,
                ROMSettingEntry.COLUMN_NAME_VALUE
        };


        String selection = ROMSettingEntry.COLUMN_NAME_CHECKSUM + " = ?";
        String[] selectionArgs = {String.valueOf(crc)};

        Cursor c = db.query(
                ROMSettingEntry.TABLE_NAME,  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // no sort order

        );

        List<ROMSetting> listSetting = new ArrayList();
        while (c.moveToNext()) {
            ROMSetting setting = new ROMSetting();
            setting.id = c.getInt(c.getColumnIndexOrThrow(ROMSettingEntry._ID));
            setting.checksum = c.getInt(c.getColumnIndexOrThrow(ROMSettingEntry.COLUMN_NAME_CHECKSUM));
            setting.name = c.getString(c.getColumnIndexOrThrow(ROMSettingEntry.COLUMN_NAME_NAME));
            setting.value = c.getString(c.getColumnIndexOrThrow(ROMSettingEntry.COLUMN_NAME_VALUE));

            listSetting.add(setting);
        }
        c.close();
        db.close();

        return listSetting;
    }

    /**
     * Returns one setting's rows across every ROM that has saved it; the name match is exact.
     */
    public List<ROMSetting> getListROMSettingByName(String name) {
        if (helper == null) {
            return null;
        }

        SQLiteDatabase db = helper.getReadableDatabase();

        String[] projection = {
                ROMSettingEntry._ID,
                ROMSettingEntry.COLUMN_NAME_CHECKSUM,
                ROMSettingEntry.COLUMN_NAME_NAME,
                ROMSettingEntry.COLUMN_NAME_VALUE
        };


        String selection = ROMSettingEntry.COLUMN_NAME_NAME + " = ?";
        String[] selectionArgs = {name};

        Cursor c = db.query(
                ROMSettingEntry.TABLE_NAME,  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // no sort order

        );

        List<ROMSetting> listSetting = new ArrayList();
        while (c.moveToNext()) {
            ROMSetting setting = new ROMSetting();
            setting.id = c.getInt(c.getColumnIndexOrThrow(ROMSettingEntry._ID));
            setting.checksum = c.getInt(c.getColumnIndexOrThrow(ROMSettingEntry.COLUMN_NAME_CHECKSUM));
            setting.name = c.getString(c.getColumnIndexOrThrow(ROMSettingEntry.COLUMN_NAME_NAME));
            setting.value = c.getString(c.getColumnIndexOrThrow(ROMSettingEntry.COLUMN_NAME_VALUE));

            listSetting.add(setting);
        }
        c.close();
        db.close();

        return listSetting;
    }

    /**
     * Reads a setting and creates it with defaultValue on first access, so later reads and update
     * find a row. With several matching rows the first one returned wins, and a stored NULL yields
     * defaultValue without rewriting the row.
     */
    public String getROMSetting(int crc, String name, String defaultValue) {

        SQLiteDatabase db = helper.getReadableDatabase();

        String[] projection = {
                ROMSettingEntry.COLUMN_NAME_VALUE
        };


        String selection =
                ROMSettingEntry.COLUMN_NAME_CHECKSUM + " = ?  AND " +
                ROMSettingEntry.COLUMN_NAME_NAME + " = ?";

        String[] selectionArgs =
                {
                String.valueOf(crc),
                name
                };

        Cursor c = db.query(
                ROMSettingEntry.TABLE_NAME,  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // sort order

        );

        // The body returns on the first row, so the loop acts as an if.
        while (c.moveToNext()) {
            String value = c.getString(c.getColumnIndexOrThrow(ROMSettingEntry.COLUMN_NAME_VALUE));
            c.close();
            db.close();
            return value != null ? value : defaultValue;
        }
        c.close();
        db.close();

        // defaultValue is returned even if this insert fails.
        insertROMSetting(crc, name, defaultValue);
        return defaultValue;
    }

    /**
     * Always adds a new row without looking for an existing one with the same checksum and name;
     * changing a value goes through update.
     */
    public boolean insertROMSetting(int crc, String name, String value) {
        Log.i(TAG, "Inserting new ROM setting for checksum " + Integer.toHexString(crc) + " name " + name + " value " + value);
        if (helper == null) {
            return false;
        }


        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(ROMSettingEntry.COLUMN_NAME_CHECKSUM, crc);
        values.put(ROMSettingEntry.COLUMN_NAME_NAME, name);
        values.put(ROMSettingEntry.COLUMN_NAME_VALUE, value);
        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(ROMSettingEntry.TABLE_NAME, null, values);
        if (newRowId == -1)
        {
            db.close();
            return false;
        }

        db.close();
        return true;
    }


    /**
     * Sets the value on every row matching checksum and name. When none matches the setting is
     * inserted, so this call works as an upsert.
     */
    public boolean update(int crc, String name, String value) {
        Log.i(TAG, "Updating ROM setting");
        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getReadableDatabase();
        // New value for one column
        ContentValues values = new ContentValues();
        values.put(ROMSettingEntry.COLUMN_NAME_VALUE, value);
// Which row to update, based on checksum and name
        String selection = ROMSettingEntry.COLUMN_NAME_CHECKSUM + " = ? AND " + ROMSettingEntry.COLUMN_NAME_NAME + " = ? ";
        String[] selectionArgs = {String.valueOf(crc), name};
        int updatedRows = db.update(
                ROMSettingEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs);
        Log.i(TAG, "Updated " + updatedRows + " cheat rows");
        db.close();
        if (updatedRows > 0)
        {
            return true;
        }
        else if (updatedRows == 0)
        {
            return  insertROMSetting(crc, name, value);
        }
        return  false;
    }

}
