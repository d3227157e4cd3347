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
 * Stores cheat codes in cheat.db, one row per code, grouped by the ROM checksum held in the crc
 * column.
 */
public class CheatDB {

    private static final String TAG = "PizzaCheatsManager";

    /**
     * Row holder filled by getListCheat; active mirrors the stored 0/1 flag.
     */
    public class Cheat
    {
        public int id;
        public boolean active;
        public int crc;
        public String code;
        public String description;
    }


    public static class CheatEntry implements BaseColumns {
        static final String TABLE_NAME = "cheat";
        static final String COLUMN_NAME_ACTIVE = "active";
        static final String COLUMN_NAME_CRC = "crc";
        static final String COLUMN_NAME_CODE = "code";
        static final String COLUMN_NAME_DESCRIPTION = "description";
    }

    /**
     * An existing cheat.db is passed to onUpgrade with its stored version, so raising
     * DATABASE_VERSION changes nothing unless onUpgrade gets a matching branch.
     */
    public static class CheatHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 11;
        static final String DATABASE_NAME = "cheat.db";

        /**
         * This schema has no crc column; onCreate adds it through the upgrade path so new and
         * upgraded databases end up with the same columns.
         */
        private static final String     SQL_CREATE_ENTRIES =
                "CREATE TABLE " + CheatEntry.TABLE_NAME + " (" +
                        CheatEntry._ID + " INTEGER PRIMARY KEY," +
                        CheatEntry.COLUMN_NAME_ACTIVE + " BOOLEAN," +
                        CheatEntry.COLUMN_NAME_CODE + " TEXT," +
                        CheatEntry.COLUMN_NAME_DESCRIPTION + " TEXT)";

        private static final String     SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + CheatEntry.TABLE_NAME;



        public CheatHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
            // Passing 2 as the old version makes the oldVersion < 9 branch run, so a fresh table
            // gets crc the same way an old one did.
            onUpgrade(db,2, DATABASE_VERSION);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Called SQLite onUpgrade");
            // Only databases created before version 9 lack crc; running this ALTER on a table that
            // already has the column fails with a duplicate column error.
            if (oldVersion < 9)
            {
                db.execSQL("ALTER TABLE " + CheatEntry.TABLE_NAME + " ADD COLUMN " + CheatEntry.COLUMN_NAME_CRC + " INTEGER DEFAULT 0");
            }
        }


    }

    CheatHelper helper;
    public CheatDB(Context context)
    {
        helper = new CheatHelper(context);
    }

    /**
     * Returns true only when a row with this id existed and was removed.
     */
    public boolean deleteCheat(int idCheat) {
        Log.i(TAG, "Deleting cheat with id " + idCheat);
        if (helper == null) {
            return false;
        }

            // Gets the data repository in write mode
            SQLiteDatabase db = helper.getWritableDatabase();
            // Define 'where' part of query.
            String selection = CheatEntry._ID + " = ? ";

            // Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(idCheat)};
            // Issue SQL statement.
            int deletedRows = db.delete(CheatEntry.TABLE_NAME, selection, selectionArgs);
            return deletedRows > 0;
    }

    /**
     * Returns the cheats for one ROM sorted by description, ignoring case. The list is empty when
     * none match, and null only without a helper.
     */
    public List<Cheat> getListCheat(int crc) {
        if (helper == null) {
            return null;
        }
        Log.i(TAG, "Requested cheats list for CRC " + Integer.toHexString(crc));

        SQLiteDatabase db = helper.getReadableDatabase();

// Define a projection that specifies which columns from the table
// will actually will be interested
        String[] projection = {
                CheatEntry._ID,
                CheatEntry.COLUMN_NAME_CRC,
                CheatEntry.COLUMN_NAME_ACTIVE,
                CheatEntry.COLUMN_NAME_CODE,
                CheatEntry.COLUMN_NAME_DESCRIPTION
        };

// How you want the results sorted in the resulting Cursor
        String sortOrder =
                CheatEntry.COLUMN_NAME_DESCRIPTION + "  COLLATE NOCASE ASC";


        String selection = "crc = ?";
        // The crc is bound as its signed decimal text, the same form insertCheat stores, so
        // 0xFFFFFFFF is matched as -1 even though the log prints it in hex.
        String[] selectionArgs = {String.valueOf(crc)};

        Cursor c = db.query(
                CheatEntry.TABLE_NAME,  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );

        List<Cheat> listCheat = new ArrayList();
        while (c.moveToNext()) {
            Cheat cheatEntry = new Cheat();
            cheatEntry.id = c.getInt(c.getColumnIndexOrThrow(CheatEntry._ID));
            // Any stored value other than 1, including NULL read as 0, counts as inactive.
            cheatEntry.active = c.getInt(c.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_ACTIVE)) == 1;
            cheatEntry.crc = c.getInt(c.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_CRC));
            cheatEntry.code = c.getString(c.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_CODE));
            cheatEntry.description = c.getString(c.getColumnIndexOrThrow(CheatEntry.COLUMN_NAME_DESCRIPTION));
            listCheat.add(cheatEntry);
        }
        c.close();
        db.close();

        return listCheat;
    }

    public boolean insertCheat(int crc, String code, String description) {
        Log.i(TAG, "Inserting new cheat for crc " + Integer.toHexString(crc) + " code " + code);
        if (helper == null) {
            return false;
        }

        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(CheatEntry.COLUMN_NAME_CRC, crc);
        // New cheats always start disabled; updateActive is the only method here that turns them
        // on.
        values.put(CheatEntry.COLUMN_NAME_ACTIVE, 0);
        values.put(CheatEntry.COLUMN_NAME_CODE, code);
        values.put(CheatEntry.COLUMN_NAME_DESCRIPTION, description);
        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(CheatEntry.TABLE_NAME, null, values);
        // insert reports failure by returning -1 rather than throwing.
        if (newRowId == -1)
        {
            db.close();
            return false;
        }

        db.close();
        return true;
    }


    /**
     * An id of -1 marks a cheat that was never saved, so it is inserted instead. On a real update
     * the active flag keeps its stored value.
     */
    public boolean update(int idCheat, int crc, String code, String description) {
        Log.i(TAG, "Updating cheat " + idCheat + " CRC " + crc);
        if (idCheat == -1) {
            return insertCheat(crc, code, description);
        }


        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getReadableDatabase();
        // New value for one column
        ContentValues values = new ContentValues();
        values.put(CheatEntry.COLUMN_NAME_CRC, crc);
        values.put(CheatEntry.COLUMN_NAME_CODE, code);
        values.put(CheatEntry.COLUMN_NAME_DESCRIPTION, description);
// Which row to update, based on the ID
        String selection = CheatEntry._ID + " = ? ";
        String[] selectionArgs = {String.valueOf(idCheat)};
        int updatedRows = db.update(
                CheatEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs);
        Log.i(TAG, "Updated " + updatedRows + " cheat rows");
        db.close();

        return updatedRows > 0;
    }

    /**
     * Returns false when no cheat has this id.
     */
    public boolean updateActive(int idCheat, boolean active) {
        Log.i(TAG, "Updating cheat active, id " + idCheat + " active " + active);

        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getReadableDatabase();
        // New value for one column
        ContentValues values = new ContentValues();
        values.put(CheatEntry.COLUMN_NAME_ACTIVE, active ? 1 : 0);
// Which row to update, based on the ID
        String selection = CheatEntry._ID + " = ? ";
        String[] selectionArgs = {String.valueOf(idCheat)};
        int updatedRows = db.update(
                CheatEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs);
        Log.i(TAG, "Updated " + updatedRows + " cheat rows");
        db.close();

        return updatedRows > 0;
    }
}
