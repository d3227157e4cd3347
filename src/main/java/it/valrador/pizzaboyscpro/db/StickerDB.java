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
 * Lists the sticker images kept in stickers.db; the temp folder cleanup spares their files.
 */
public class StickerDB {

    private static final String TAG = "PizzaStickerDB";

    public static class StickerEntry {
        public String path;
    }

    public static class Sticker implements BaseColumns {
        static final String TABLE_NAME = "sticker";
        static final String COLUMN_NAME_PATH = "path";
    }

    public static class StickerHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "stickers.db";

        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE " + Sticker.TABLE_NAME + " (" +
                        Sticker._ID + " INTEGER PRIMARY KEY," +
                        Sticker.COLUMN_NAME_PATH + " TEXT)";

        public StickerHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Called SQLite onUpgrade");
        }
    }

    private final StickerHelper helper;

    public StickerDB(Context context) {
        helper = new StickerHelper(context);
    }

    public List<StickerEntry> getStickersList() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(Sticker.TABLE_NAME, new String[]{Sticker.COLUMN_NAME_PATH}, null, null, null, null, null);
        List<StickerEntry> listSticker = new ArrayList<>();
        while (c.moveToNext()) {
            StickerEntry sticker = new StickerEntry();
            sticker.path = c.getString(c.getColumnIndexOrThrow(Sticker.COLUMN_NAME_PATH));
            listSticker.add(sticker);
        }
        c.close();
        db.close();
        return listSticker;
    }
}
