/*
 * Stores on-screen control layout entries in a SQLite table keyed by checksum plus name, and keeps
 * two in-memory maps as a read cache: one for the generic checksum 0x12345678 and one for the most
 * recently loaded per-ROM checksum. getLayoutEntry fills a map with every row of a checksum on its
 * first lookup and answers later lookups from that map. upsertLayout and deleteLayout clear the
 * map for their checksum, and applyTransformRatio clears both, so the next lookup reloads from the
 * table. Rows whose names start with "hor" or "ver" are renamed and scaled as two separate groups.
 */
package it.valrador.pizzaboyscpro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LayoutDB {

    private static final String TAG = "LayoutManager";

    /**
     * One row read back from the table; alpha comes from the REAL column and extraHitboxArea from
     * the column that onUpgrade adds.
     */
    public static class LayoutEntry
    {
        public int checksum;
        public String name;
        public int x;
        public int y;
        public int width;
        public int height;
        public float alpha;
        public int extraHitboxArea;
    }

    /**
     * The table never gets the inherited _ID column; each row is identified by the composite
     * primary key (checksum, name).
     */
    public static class Layout implements BaseColumns {
        static final String TABLE_NAME = "layout";
        static final String COLUMN_NAME_CHECKSUM = "checksum";
        static final String COLUMN_NAME_NAME = "name";
        static final String COLUMN_NAME_X = "x";
        static final String COLUMN_NAME_Y = "y";
        static final String COLUMN_NAME_WIDTH = "width";
        static final String COLUMN_NAME_HEIGHT = "height";
        static final String COLUMN_NAME_ALPHA = "alpha";
        static final String COLUMN_NAME_EXTRA_HITBOX_AREA = "extra_hitbox_area";
    }

    public static class LayoutHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 3;
        static final String DATABASE_NAME = "layout.db";

        /**
         * The extra_hitbox_area column is not part of this statement; onCreate adds it through
         * onUpgrade.
         */
        private static final String     SQL_CREATE_ENTRIES =
        "CREATE TABLE " + Layout.TABLE_NAME + " (" +
                Layout.COLUMN_NAME_CHECKSUM + " INTEGER," +
                Layout.COLUMN_NAME_NAME + " TEXT," +
                Layout.COLUMN_NAME_X + " INTEGER," +
                Layout.COLUMN_NAME_Y + " INTEGER," +
                Layout.COLUMN_NAME_WIDTH + " INTEGER," +
                Layout.COLUMN_NAME_HEIGHT + " INTEGER," +
                Layout.COLUMN_NAME_ALPHA + " REAL, " +

                " PRIMARY KEY (" + Layout.COLUMN_NAME_CHECKSUM + "," + Layout.COLUMN_NAME_NAME + "))";

        private static final String     SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + Layout.TABLE_NAME;

        /**
         * Static, so the database file name can be read without a Context or a helper instance.
         */
        public static String getStaticDatabaseName()
        {
            return DATABASE_NAME;
        }

        public LayoutHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
            // Old version 1 makes every upgrade step run, so a new database gets the same
            // extra_hitbox_area column as an upgraded one; the rename step finds no rows in the
            // new empty table.
            onUpgrade(db,1, DATABASE_VERSION);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps add up: a version 1 database gets both the new column and the rename, a
            // version 2 database only the rename.
            if (oldVersion <2)
            {
                // Rows that already exist get 10 as their extra hitbox area.
                db.execSQL("ALTER TABLE " + Layout.TABLE_NAME + " ADD COLUMN " + Layout.COLUMN_NAME_EXTRA_HITBOX_AREA + " INTEGER DEFAULT 10");
            }
            if (oldVersion < 3)
            {
                updateLayoutNames(db);
            }
        }
    }
    LayoutHelper helper;

    /**
     * REPLACE rewrites every occurrence of the prefix text in a matching name, for example "horA"
     * becomes "horClosedA".
     */
    public static void updateLayoutNames(SQLiteDatabase db)
    {
        Log.i(TAG, "Updating layout names");
        // Any exception is logged and swallowed, so a failed rename does not abort onUpgrade.
        try {
            db.execSQL("UPDATE " + Layout.TABLE_NAME + " SET " + Layout.COLUMN_NAME_NAME + " = REPLACE(" + Layout.COLUMN_NAME_NAME + ", 'hor', 'horClosed') "
                    + " WHERE " + Layout.COLUMN_NAME_NAME + " LIKE 'hor%'");
            db.execSQL("UPDATE " + Layout.TABLE_NAME + " SET " + Layout.COLUMN_NAME_NAME + " = REPLACE(" + Layout.COLUMN_NAME_NAME + ", 'ver', 'verClosed') "
                    + " WHERE " + Layout.COLUMN_NAME_NAME + " LIKE 'ver%'");
        } catch (Exception e)
        {
            Log.e(TAG, "Caught exception while adding Closed to layout names on Layout DB");
        }

    }


    /**
     * For "hor" rows, width and x are multiplied by the max ratio and height and y by the min
     * ratio. For "ver" rows, height and y take the max ratio and width and x the min ratio.
     * Example: max 1.5, min 1.0, hor row width 100, x 40 gives width 150, x 60, with height and y
     * unchanged.
     */
    public void  applyTransformRatio(double  minResStretchRatio, double  maxResStretchRatio)
    {
        Log.i(TAG, "Update DB with minResStretchRatio " + minResStretchRatio + " and maxResStretchRatio " + maxResStretchRatio);
        if (helper == null) {
            return;
        }
        // The cached maps hold the old positions and sizes, so the next lookups read the rows again.
        mapGenericLayout = null;
        mapPerRomLayout = null;
        // Try-with-resources closes the database; an error is only logged, after both caches have
        // already been cleared.
        try (SQLiteDatabase db = helper.getWritableDatabase()) {
            db.execSQL("UPDATE " + Layout.TABLE_NAME + " SET " + Layout.COLUMN_NAME_WIDTH + " = " + Layout.COLUMN_NAME_WIDTH + " * ?, "
                    + Layout.COLUMN_NAME_HEIGHT + " = " + Layout.COLUMN_NAME_HEIGHT + " * ?, "
                    + Layout.COLUMN_NAME_X + " = " + Layout.COLUMN_NAME_X + " * ?, "
                    + Layout.COLUMN_NAME_Y + " = " + Layout.COLUMN_NAME_Y + " * ? "
                    + " WHERE " + Layout.COLUMN_NAME_NAME + " LIKE 'hor%'", new Object[] { maxResStretchRatio, minResStretchRatio, maxResStretchRatio, minResStretchRatio});
            // The arguments are in the same order as in the hor update, but here they fall on the
            // swapped columns.
            db.execSQL("UPDATE " + Layout.TABLE_NAME + " SET " + Layout.COLUMN_NAME_HEIGHT + " = " + Layout.COLUMN_NAME_HEIGHT + " * ?, "
                    + Layout.COLUMN_NAME_WIDTH + " = " + Layout.COLUMN_NAME_WIDTH + " * ?, "
                    + Layout.COLUMN_NAME_Y + " = " + Layout.COLUMN_NAME_Y + " * ?, "
                    + Layout.COLUMN_NAME_X + " = " + Layout.COLUMN_NAME_X + " * ? "
                    + " WHERE " + Layout.COLUMN_NAME_NAME + " LIKE 'ver%'", new Object[] { maxResStretchRatio, minResStretchRatio, maxResStretchRatio, minResStretchRatio});

        } catch (Exception e)
        {
            Log.e(TAG, "Caught exception while appling transform ration on Layout DB");
        }


    }

    public LayoutDB(Context context)
    {
        helper = new LayoutHelper(context);
    }

    /**
     * Removes every row of the checksum whose name matches prefix followed by "%" under LIKE, so
     * "_" or "%" inside prefix also act as wildcards. Returns true when at least one row was
     * deleted.
     */
    public boolean deleteLayout(int checksum, String prefix) {
        Log.i(TAG, "Deleting layout with checksum " + checksum + " and prefix " + prefix);
        if (helper == null) {
            return false;
        }

        // 0x12345678 is the checksum of the generic (not per-ROM) layout
        if (checksum == 0x12345678)
        {
            mapGenericLayout = null;
        }
        else
        {
            mapPerRomLayout = null;
        }
        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();
        // Define 'where' part of query.
        String selection = Layout.COLUMN_NAME_CHECKSUM + " = ? AND " + Layout.COLUMN_NAME_NAME + " LIKE ?";

        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(checksum), prefix + "%"};
        // Issue SQL statement.
        int deletedRows = db.delete(Layout.TABLE_NAME, selection, selectionArgs);
        return deletedRows > 0;
    }


    /**
     * The generic map stays until a write clears it. The per-ROM map holds one checksum at a time,
     * and lastChecksum records which one.
     */
    private Map<String, LayoutEntry> mapGenericLayout = null;
    private Map<String, LayoutEntry> mapPerRomLayout = null;
    private int lastChecksum = -1;

    /**
     * Returns null when helper is null or the name has no row. A checksum with no rows leaves an
     * empty map cached, so repeated lookups return null without querying until a write clears the
     * map.
     */
    public LayoutEntry getLayoutEntry(int checksum, String name) {
        if (helper == null) {
            return null;
        }



        Map<String, LayoutEntry> map;
        if (checksum == 0x12345678)
        {
            if (mapGenericLayout != null)
            {
                return mapGenericLayout.get(name);
            }
            mapGenericLayout = new HashMap<>();
            map = mapGenericLayout;

        }
        else
        {
            // A lookup for a different ROM checksum throws away the previous per-ROM map and loads
            // the new one.
            if (checksum == lastChecksum && mapPerRomLayout != null)
            {
                return mapPerRomLayout.get(name);
            }
            mapPerRomLayout = new HashMap<>();
            map = mapPerRomLayout;
            lastChecksum = checksum;
        }


        SQLiteDatabase db = helper.getReadableDatabase();

        String[] projection = {
                Layout.COLUMN_NAME_CHECKSUM,
                Layout.COLUMN_NAME_NAME,
                Layout.COLUMN_NAME_X,
                Layout.COLUMN_NAME_Y,
                Layout.COLUMN_NAME_WIDTH,
                Layout.COLUMN_NAME_HEIGHT,
                Layout.COLUMN_NAME_ALPHA,
                Layout.COLUMN_NAME_EXTRA_HITBOX_AREA
        };


        String selection = "(" + Layout.COLUMN_NAME_CHECKSUM + " = ?)";
        String[] selectionArgs = {String.valueOf(checksum)};

        Cursor c = db.query(
                Layout.TABLE_NAME,  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // no sort order

        );

        // Loads every row of the checksum in one pass. The primary key keeps names unique per
        // checksum, so no map key is overwritten.
        while (c.moveToNext()) {
            LayoutEntry layoutEntry = new LayoutEntry();
            layoutEntry.checksum = c.getInt(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_CHECKSUM));
            layoutEntry.name = c.getString(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_NAME));
            layoutEntry.x = c.getInt(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_X));
            layoutEntry.y = c.getInt(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_Y));
            layoutEntry.width = c.getInt(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_WIDTH));
            layoutEntry.height = c.getInt(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_HEIGHT));
            layoutEntry.alpha = c.getFloat(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_ALPHA));
            layoutEntry.extraHitboxArea = c.getInt(c.getColumnIndexOrThrow(Layout.COLUMN_NAME_EXTRA_HITBOX_AREA));

            map.put(layoutEntry.name, layoutEntry);
        }
        c.close();
        db.close();

        return map.get(name);
    }

    /**
     * Rejects a width or height of zero or below before touching the cache or the database.
     */
    public boolean upsertLayout(int checksum, String name, int x, int y, int width, int height, float alpha, int extraHitboxArea) {
        Log.i(TAG, "Upserting new Layout for checksum " + Integer.toHexString(checksum) + " name " + name);
        if (helper == null) {
            return false;
        }
        if (width <= 0 || height <=0)
        {
            return false;
        }

        // The cache for this checksum is cleared before the write, so a later lookup sees the new
        // values.
        if (checksum == 0x12345678)
        {
            mapGenericLayout = null;
        }
        else
        {
            mapPerRomLayout = null;
        }


        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(Layout.COLUMN_NAME_CHECKSUM, checksum);
        values.put(Layout.COLUMN_NAME_NAME, name);
        values.put(Layout.COLUMN_NAME_X, x);
        values.put(Layout.COLUMN_NAME_Y, y);
        values.put(Layout.COLUMN_NAME_WIDTH, width);
        values.put(Layout.COLUMN_NAME_HEIGHT, height);
        values.put(Layout.COLUMN_NAME_ALPHA, alpha);
        values.put(Layout.COLUMN_NAME_EXTRA_HITBOX_AREA, extraHitboxArea);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insertWithOnConflict(Layout.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure. With CONFLICT_REPLACE, an existing row with
        // the same checksum and name is replaced, so this call both inserts and updates.
        if (newRowId == -1)
        {
            db.close();
            return false;
        }

        db.close();
        return true;
    }
}
