package it.valrador.pizzaboyscpro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a ROM's CRC32 to its console and boxart image name in boxart.db. The table ships empty:
 * the game catalogue is filled in by whoever provides it.
 */
public class BoxartDB {

    private static final String TAG = "PizzaBoxartDB";

    public static class Boxart {
        public String console;
        public String name;
    }

    public static class BoxartEntry implements BaseColumns {
        static final String TABLE_NAME = "boxart";
        static final String COLUMN_NAME_CRC32 = "crc32";
        static final String COLUMN_NAME_CONSOLE = "console";
        static final String COLUMN_NAME_NAME = "name";
    }

    public static class BoxartHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "boxart.db";

        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + BoxartEntry.TABLE_NAME + " (" +
                        BoxartEntry._ID + " INTEGER PRIMARY KEY," +
                        BoxartEntry.COLUMN_NAME_CRC32 + " INTEGER," +
                        BoxartEntry.COLUMN_NAME_CONSOLE + " TEXT," +
                        BoxartEntry.COLUMN_NAME_NAME + " TEXT)";

        public BoxartHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Called SQLite onUpgrade");
        }
    }

    private final BoxartHelper helper;

    public BoxartDB(Context context) {
        helper = new BoxartHelper(context);
    }

    /**
     * Returns the boxart rows of this CRC32 (an unsigned value), empty when it is unknown.
     */
    public List<Boxart> getBoxart(long crc32) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] projection = {BoxartEntry.COLUMN_NAME_CONSOLE, BoxartEntry.COLUMN_NAME_NAME};
        String[] selectionArgs = {String.valueOf(crc32)};
        Cursor c = db.query(BoxartEntry.TABLE_NAME, projection, BoxartEntry.COLUMN_NAME_CRC32 + " = ?", selectionArgs, null, null, null);
        List<Boxart> listBoxart = new ArrayList<>();
        while (c.moveToNext()) {
            Boxart boxart = new Boxart();
            boxart.console = c.getString(c.getColumnIndexOrThrow(BoxartEntry.COLUMN_NAME_CONSOLE));
            boxart.name = c.getString(c.getColumnIndexOrThrow(BoxartEntry.COLUMN_NAME_NAME));
            listBoxart.add(boxart);
        }
        c.close();
        db.close();
        return listBoxart;
    }
}
