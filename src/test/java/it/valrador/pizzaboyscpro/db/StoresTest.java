/*
 * Tests the app's SQLite stores under Robolectric, grouped by store. Each test builds its store
 * from the application context and checks the results through that store's own getters. Where a
 * store has no insert method, the test writes rows straight into the database file with
 * SQLiteDatabase. That only works once the store has created the file and its table. The checks
 * cover boolean results, null or empty results for missing rows, deleting a folder together with
 * its files, unsigned 32-bit checksums, and the ratio transform on layouts.
 */
package it.valrador.pizzaboyscpro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scopedStorageFoldersAndFiles() {
        ScopedStorageDB db = new ScopedStorageDB(context);
        ScopedStorageDB.RomFolder folder = db.insertRomFolder("content://tree/a");
        ScopedStorageDB.RomFolder other = db.insertRomFolder("content://tree/b");
        // A folder that has never been scanned reports lastModified -1, and folder a comes first
        // in the list here.
        assertEquals(-1, db.getRomFolderList().get(0).lastModified);
        assertTrue(db.updateRomFolder(folder.id, 1234));
        assertEquals(1234, db.getRomFolderList().get(0).lastModified);

        // 0xFFFFFFFFL is the largest unsigned 32-bit CRC, so the read-back below checks that it
        // returns as 4294967295 and not as -1.
        assertTrue(db.insertRomFile("content://a/1", "one.md", folder.id, false, 0xFFFFFFFFL, 10));
        assertTrue(db.insertRomFile("content://b/2", "two.md", other.id, true, 7, 20));
        ScopedStorageDB.RomFile one = db.getRomFileByUri("content://a/1");
        assertEquals("one.md", one.name);
        assertEquals(0xFFFFFFFFL, one.crc32);
        assertEquals(10, one.lastModified);
        assertFalse(one.favourite);
        // An unknown URI gives null rather than throwing.
        assertNull(db.getRomFileByUri("content://none"));

        assertTrue(db.updateRomFileFavourite(one.id, true));
        assertTrue(db.updateRomFileLastAccess(one.id, 99));
        // Reads the row again so that the checks below see the stored values, not the object
        // fetched before the two updates.
        one = db.getRomFileList(folder.id).get(0);
        assertTrue(one.favourite);
        assertEquals(99, one.lastAccess);

        assertTrue(db.deleteRomFolder(other.id));
        // Deleting folder b also removes its file two.md, because that file's URI no longer
        // resolves.
        assertNull(db.getRomFileByUri("content://b/2"));
        assertEquals(1, db.getRomFolderList().size());
        assertTrue(db.deleteRomFile(one.id));
        // Only one.md was left under folder a, so its list is empty once that file is deleted.
        assertTrue(db.getRomFileList(folder.id).isEmpty());
    }

    @Test
    public void boxartLookupAndStickerList() {
        BoxartDB boxartDB = new BoxartDB(context);
        // Nothing is stored yet, so the lookup is empty. Building BoxartDB and querying it leaves
        // boxart.db with its boxart table on disk for the raw open below, and OPEN_READWRITE
        // without the create flag needs that file to exist.
        assertTrue(boxartDB.getBoxart(0x9D4F1E18L).isEmpty());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("boxart.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        // The checksum goes in as a long, so the value above 0x7FFFFFFF keeps its unsigned form
        // and matches the key given to getBoxart.
        values.put("crc32", 0x9D4F1E18L);
        values.put("console", "md");
        values.put("name", "Sonic & Knuckles.png");
        db.insert("boxart", null, values);
        db.close();
        List<BoxartDB.Boxart> found = boxartDB.getBoxart(0x9D4F1E18L);
        assertEquals(1, found.size());
        assertEquals("md", found.get(0).console);
        assertEquals("Sonic & Knuckles.png", found.get(0).name);

        StickerDB stickerDB = new StickerDB(context);
        // Same pattern for stickers.db: an empty list first, then a row written directly with only
        // path set.
        assertTrue(stickerDB.getStickersList().isEmpty());
        db = SQLiteDatabase.openDatabase(context.getDatabasePath("stickers.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO sticker (path) VALUES (?)", new Object[]{"/x/star.png"});
        db.close();
        assertEquals("/x/star.png", stickerDB.getStickersList().get(0).path);
    }

    @Test
    public void cheats() {
        CheatDB db = new CheatDB(context);
        assertTrue(db.insertCheat(-1, "B-CODE", "beta"));
        // With cheat id -1, which matches no row, update adds Alpha as a new cheat for ROM -1, as
        // the count of two below shows. Later calls pass a real id first.
        assertTrue(db.update(-1, -1, "A-CODE", "Alpha"));
        // A cheat for ROM 5 that must not appear in ROM -1's list.
        assertTrue(db.insertCheat(5, "OTHER", "other rom"));
        List<CheatDB.Cheat> list = db.getListCheat(-1);
        assertEquals(2, list.size());
        // Alpha was added second but comes first, so getListCheat does not return rows in
        // insertion order.
        assertEquals("Alpha", list.get(0).description);
        assertEquals("beta", list.get(1).description);
        assertFalse(list.get(0).active);

        CheatDB.Cheat alpha = list.get(0);
        assertTrue(db.updateActive(alpha.id, true));
        assertTrue(db.update(alpha.id, -1, "A-CODE-2", "Alpha"));
        alpha = db.getListCheat(-1).get(0);
        assertTrue(alpha.active);
        assertEquals("A-CODE-2", alpha.code);
        // An unknown id makes updateActive return false.
        assertFalse(db.updateActive(12345, true));

        assertTrue(db.deleteCheat(alpha.id));
        // A second delete of the same id finds no row and returns false.
        assertFalse(db.deleteCheat(alpha.id));
        assertEquals(1, db.getListCheat(-1).size());
    }

    @Test
    public void layouts() {
        LayoutDB db = new LayoutDB(context);
        // After checksum and name come x, y, width, height, alpha and a last integer; the width of
        // 80 read back below confirms where width sits.
        assertTrue(db.upsertLayout(7, "horA", 100, 10, 80, 40, 0.5f, 3));
        assertTrue(db.upsertLayout(7, "verA", 100, 10, 80, 40, 0.5f, 3));
        // This entry, with zeros for x, y and width, is refused: the call returns false and horB
        // is never stored, as the null lookup below shows.
        assertFalse(db.upsertLayout(7, "horB", 0, 0, 0, 40, 1, 0));
        assertEquals(80, db.getLayoutEntry(7, "horA").width);
        // A second upsert with the same checksum and name replaces the row instead of adding one.
        assertTrue(db.upsertLayout(7, "horA", 1, 2, 90, 50, 1f, 0));
        assertEquals(90, db.getLayoutEntry(7, "horA").width);
        assertNull(db.getLayoutEntry(7, "horB"));

        // Worked example: horA (x 1, y 2, width 90, height 50) becomes x 2, y 1, width 180, height
        // 25. So hor entries scale x and width by the second ratio and y and height by the first.
        // verA (100, 10, 80, 40) becomes 50, 20, 40, 80, taking the two ratios the other way
        // round.
        db.applyTransformRatio(0.5, 2.0);
        assertEquals(180, db.getLayoutEntry(7, "horA").width);
        // A new LayoutDB instance reads the transformed values, so the transform reaches the
        // database and not only the first instance.
        LayoutDB fresh = new LayoutDB(context);
        LayoutDB.LayoutEntry hor = fresh.getLayoutEntry(7, "horA");
        assertEquals(180, hor.width);
        assertEquals(25, hor.height);
        assertEquals(2, hor.x);
        assertEquals(1, hor.y);
        LayoutDB.LayoutEntry ver = fresh.getLayoutEntry(7, "verA");
        assertEquals(40, ver.width);
        assertEquals(80, ver.height);
        assertEquals(50, ver.x);
        assertEquals(20, ver.y);

        assertTrue(db.upsertLayout(0x12345678, "horA", 1, 1, 1, 1, 1, 1));
        // Given only "hor", deleteLayout removes ROM 7's horA. ROM 7's verA and the horA of
        // checksum 0x12345678 both stay, as the three checks below show.
        assertTrue(db.deleteLayout(7, "hor"));
        assertNull(db.getLayoutEntry(7, "horA"));
        assertEquals(40, db.getLayoutEntry(7, "verA").width);
        assertEquals(1, db.getLayoutEntry(0x12345678, "horA").width);
    }

    @Test
    public void layoutUpgradeRenamesOrientationPrefixes() {
        SQLiteDatabase db = new LayoutDB.LayoutHelper(context).getWritableDatabase();
        // Rows are written in the old naming, without extraHitboxArea, straight into the layout
        // table.
        db.execSQL("INSERT INTO layout (checksum, name, x, y, width, height, alpha) VALUES (1, 'horA', 0, 0, 1, 1, 1)");
        db.execSQL("INSERT INTO layout (checksum, name, x, y, width, height, alpha) VALUES (1, 'verB', 0, 0, 1, 1, 1)");
        // Afterwards horA reads as horClosedA and verB as verClosedB. The renamed row reads back
        // with extraHitboxArea 10, although none was inserted.
        LayoutDB.updateLayoutNames(db);
        db.close();
        LayoutDB layoutDB = new LayoutDB(context);
        assertEquals(10, layoutDB.getLayoutEntry(1, "horClosedA").extraHitboxArea);
        assertTrue(layoutDB.getLayoutEntry(1, "verClosedB") != null);
    }

    @Test
    public void gameHackingUrlByCrcBelowAndAbove0x80000000() {
        GameHackingDB db = new GameHackingDB(context);
        // 0x9D4F1E18 is an int literal above 0x7FFFFFFF, so it arrives as a negative int, while
        // 0x56C83C16 is positive; both must map to a URL.
        assertEquals("https://gamehacking.org/game/3687", db.getUrlByCrc32(0x9D4F1E18));
        assertEquals("https://gamehacking.org/game/3688", db.getUrlByCrc32(0x56C83C16));
        // A CRC with no entry gives null.
        assertNull(db.getUrlByCrc32(0x12345678));
    }

    @Test
    public void perRomSettings() {
        PerROMSettingsDB db = new PerROMSettingsDB(context);
        // Asking for a missing setting returns the default and also stores it, so the list for
        // checksum -5 then holds one row.
        assertEquals("Auto", db.getROMSetting(-5, "STORAGE_TYPE", "Auto"));
        assertEquals(1, db.getListROMSetting(-5).size());
        // update overwrites the stored value of a name that already exists for this checksum.
        assertTrue(db.update(-5, "STORAGE_TYPE", "SRAM"));
        assertEquals("SRAM", db.getROMSetting(-5, "STORAGE_TYPE", "Auto"));
        assertTrue(db.update(-5, "IPS_UPS_PATCH", "/p.ips"));
        assertTrue(db.update(8, "IPS_UPS_PATCH", "/q.ips"));
        // A second name for checksum -5 adds a row, while the entry for checksum 8 is not counted
        // here.
        assertEquals(2, db.getListROMSetting(-5).size());
        List<String> patches = new ArrayList<>();
        // getListROMSettingByName gathers one name across checksums, here -5 and 8.
        for (PerROMSettingsDB.ROMSetting setting : db.getListROMSettingByName("IPS_UPS_PATCH"))
            patches.add(setting.checksum + "=" + setting.value);
        assertEquals(2, patches.size());
        assertTrue(patches.contains("-5=/p.ips"));
        assertTrue(patches.contains("8=/q.ips"));
    }
}
