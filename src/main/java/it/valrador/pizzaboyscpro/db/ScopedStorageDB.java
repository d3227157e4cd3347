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
 * Stores the ROM folders picked through the Storage Access Framework (tree URIs) and the ROM
 * files found in them, in scoped_storage.db.
 */
public class ScopedStorageDB {

    private static final String TAG = "PizzaScopedStorageDB";

    public static class RomFolder {
        public int id;
        public String uri;
        public long lastModified;
    }

    public static class RomFile {
        public int id;
        public String name;
        public String uri;
        public long lastModified;
        public boolean favourite;
        public long crc32;
        public long lastAccess;
    }

    public static class RomFolderEntry implements BaseColumns {
        static final String TABLE_NAME = "rom_folder";
        static final String COLUMN_NAME_URI = "uri";
        static final String COLUMN_NAME_LAST_MODIFIED = "last_modified";
    }

    public static class RomFileEntry implements BaseColumns {
        static final String TABLE_NAME = "rom_file";
        static final String COLUMN_NAME_FOLDER_ID = "folder_id";
        static final String COLUMN_NAME_NAME = "name";
        static final String COLUMN_NAME_URI = "uri";
        static final String COLUMN_NAME_LAST_MODIFIED = "last_modified";
        static final String COLUMN_NAME_FAVOURITE = "favourite";
        static final String COLUMN_NAME_CRC32 = "crc32";
        static final String COLUMN_NAME_LAST_ACCESS = "last_access";
    }

    public static class ScopedStorageHelper extends SQLiteOpenHelper {

        static final int DATABASE_VERSION = 1;
        static final String DATABASE_NAME = "scoped_storage.db";

        private static final String SQL_CREATE_FOLDERS =
                "CREATE TABLE " + RomFolderEntry.TABLE_NAME + " (" +
                        RomFolderEntry._ID + " INTEGER PRIMARY KEY," +
                        RomFolderEntry.COLUMN_NAME_URI + " TEXT," +
                        RomFolderEntry.COLUMN_NAME_LAST_MODIFIED + " INTEGER)";

        private static final String SQL_CREATE_FILES =
                "CREATE TABLE " + RomFileEntry.TABLE_NAME + " (" +
                        RomFileEntry._ID + " INTEGER PRIMARY KEY," +
                        RomFileEntry.COLUMN_NAME_FOLDER_ID + " INTEGER," +
                        RomFileEntry.COLUMN_NAME_NAME + " TEXT," +
                        RomFileEntry.COLUMN_NAME_URI + " TEXT," +
                        RomFileEntry.COLUMN_NAME_LAST_MODIFIED + " INTEGER," +
                        RomFileEntry.COLUMN_NAME_FAVOURITE + " BOOLEAN," +
                        RomFileEntry.COLUMN_NAME_CRC32 + " INTEGER," +
                        RomFileEntry.COLUMN_NAME_LAST_ACCESS + " INTEGER DEFAULT 0)";

        public ScopedStorageHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_FOLDERS);
            db.execSQL(SQL_CREATE_FILES);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Called SQLite onUpgrade");
        }
    }

    private final ScopedStorageHelper helper;

    public ScopedStorageDB(Context context) {
        helper = new ScopedStorageHelper(context);
    }

    public List<RomFolder> getRomFolderList() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(RomFolderEntry.TABLE_NAME, null, null, null, null, null, null);
        List<RomFolder> listFolder = new ArrayList<>();
        while (c.moveToNext()) {
            RomFolder folder = new RomFolder();
            folder.id = c.getInt(c.getColumnIndexOrThrow(RomFolderEntry._ID));
            folder.uri = c.getString(c.getColumnIndexOrThrow(RomFolderEntry.COLUMN_NAME_URI));
            folder.lastModified = c.getLong(c.getColumnIndexOrThrow(RomFolderEntry.COLUMN_NAME_LAST_MODIFIED));
            listFolder.add(folder);
        }
        c.close();
        db.close();
        return listFolder;
    }

    /**
     * A new folder is stored with lastModified -1, which no folder reports, so the first look at
     * it sees it as changed and scans it.
     */
    public RomFolder insertRomFolder(String uri) {
        Log.i(TAG, "Inserting ROM folder " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(RomFolderEntry.COLUMN_NAME_URI, uri);
        values.put(RomFolderEntry.COLUMN_NAME_LAST_MODIFIED, -1L);
        RomFolder folder = new RomFolder();
        folder.id = (int) db.insert(RomFolderEntry.TABLE_NAME, null, values);
        folder.uri = uri;
        folder.lastModified = -1;
        db.close();
        return folder;
    }

    public boolean updateRomFolder(int id, long lastModified) {
        ContentValues values = new ContentValues();
        values.put(RomFolderEntry.COLUMN_NAME_LAST_MODIFIED, lastModified);
        return updateById(RomFolderEntry.TABLE_NAME, id, values);
    }

    /**
     * Deletes the folder and the ROM files found in it.
     */
    public boolean deleteRomFolder(int id) {
        Log.i(TAG, "Deleting ROM folder " + id);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(RomFileEntry.TABLE_NAME, RomFileEntry.COLUMN_NAME_FOLDER_ID + " = ?", new String[]{String.valueOf(id)});
        int deletedRows = db.delete(RomFolderEntry.TABLE_NAME, RomFolderEntry._ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
        return deletedRows > 0;
    }

    public List<RomFile> getRomFileList(int folderId) {
        return queryRomFiles(RomFileEntry.COLUMN_NAME_FOLDER_ID + " = ?", String.valueOf(folderId));
    }

    /**
     * Returns null when no ROM file has this URI.
     */
    public RomFile getRomFileByUri(String uri) {
        List<RomFile> listFile = queryRomFiles(RomFileEntry.COLUMN_NAME_URI + " = ?", uri);
        return listFile.isEmpty() ? null : listFile.get(0);
    }

    public boolean insertRomFile(String uri, String name, int folderId, boolean favourite, long crc32, long lastModified) {
        Log.i(TAG, "Inserting ROM file " + name + " CRC " + Long.toHexString(crc32));
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(RomFileEntry.COLUMN_NAME_FOLDER_ID, folderId);
        values.put(RomFileEntry.COLUMN_NAME_NAME, name);
        values.put(RomFileEntry.COLUMN_NAME_URI, uri);
        values.put(RomFileEntry.COLUMN_NAME_LAST_MODIFIED, lastModified);
        values.put(RomFileEntry.COLUMN_NAME_FAVOURITE, favourite ? 1 : 0);
        values.put(RomFileEntry.COLUMN_NAME_CRC32, crc32);
        long newRowId = db.insert(RomFileEntry.TABLE_NAME, null, values);
        db.close();
        return newRowId != -1;
    }

    public boolean deleteRomFile(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int deletedRows = db.delete(RomFileEntry.TABLE_NAME, RomFileEntry._ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
        return deletedRows > 0;
    }

    public boolean updateRomFileFavourite(int id, boolean favourite) {
        ContentValues values = new ContentValues();
        values.put(RomFileEntry.COLUMN_NAME_FAVOURITE, favourite ? 1 : 0);
        return updateById(RomFileEntry.TABLE_NAME, id, values);
    }

    /**
     * Stores when the ROM was last opened; the Recents view lists ROMs by it.
     */
    public boolean updateRomFileLastAccess(int id, long lastAccess) {
        ContentValues values = new ContentValues();
        values.put(RomFileEntry.COLUMN_NAME_LAST_ACCESS, lastAccess);
        return updateById(RomFileEntry.TABLE_NAME, id, values);
    }

    private boolean updateById(String table, int id, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int updatedRows = db.update(table, values, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
        return updatedRows > 0;
    }

    private List<RomFile> queryRomFiles(String selection, String arg) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(RomFileEntry.TABLE_NAME, null, selection, new String[]{arg}, null, null, null);
        List<RomFile> listFile = new ArrayList<>();
        while (c.moveToNext()) {
            RomFile romFile = new RomFile();
            romFile.id = c.getInt(c.getColumnIndexOrThrow(RomFileEntry._ID));
            romFile.name = c.getString(c.getColumnIndexOrThrow(RomFileEntry.COLUMN_NAME_NAME));
            romFile.uri = c.getString(c.getColumnIndexOrThrow(RomFileEntry.COLUMN_NAME_URI));
            romFile.lastModified = c.getLong(c.getColumnIndexOrThrow(RomFileEntry.COLUMN_NAME_LAST_MODIFIED));
            romFile.favourite = c.getInt(c.getColumnIndexOrThrow(RomFileEntry.COLUMN_NAME_FAVOURITE)) == 1;
            romFile.crc32 = c.getLong(c.getColumnIndexOrThrow(RomFileEntry.COLUMN_NAME_CRC32));
            romFile.lastAccess = c.getLong(c.getColumnIndexOrThrow(RomFileEntry.COLUMN_NAME_LAST_ACCESS));
            listFile.add(romFile);
        }
        c.close();
        db.close();
        return listFile;
    }
}
