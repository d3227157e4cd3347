/*
 * Robolectric tests of the ROM library. A folder added through MainActivityTest.addFolder is
 * scanned into ScopedStorageDB, rescanned when its modification time moves, and dropped once it is
 * gone. Helpers open the ROM list dialog from the menu, find rows by description and fire
 * long-press menus, so tests can drive both the list and the grid (cell, grid, count). The tests
 * cover which files count as ROMs, how CRCs are stored for plain files and archives, favourites
 * and filtering, opening plain ROMs and archives, home-screen shortcuts, and which files
 * Common.cleanDir keeps.
 */
package it.valrador.pizzaboyscpro;

import static it.valrador.pizzaboyscpro.MainActivityTest.addFolder;
import static it.valrador.pizzaboyscpro.MainActivityTest.cell;
import static it.valrador.pizzaboyscpro.MainActivityTest.count;
import static it.valrador.pizzaboyscpro.MainActivityTest.grid;
import static it.valrador.pizzaboyscpro.MainActivityTest.crc;
import static it.valrador.pizzaboyscpro.MainActivityTest.loadedRom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import documents.LocalDocumentsProvider;
import it.valrador.pizzaboyscpro.db.PerROMSettingsDB;
import it.valrador.pizzaboyscpro.db.ScopedStorageDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class RomLibraryTest extends TestSupport {

    /**
     * Collects every RomFile of every stored folder, keyed by bare file name. A file found in a
     * subfolder is keyed as b.sms, not sub/b.sms, and a later file with the same name replaces an
     * earlier one.
     */
    private static Map<String, ScopedStorageDB.RomFile> stored(MainActivity activity) {
        Map<String, ScopedStorageDB.RomFile> files = new HashMap<>();
        ScopedStorageDB db = new ScopedStorageDB(activity);
        for (ScopedStorageDB.RomFolder folder : db.getRomFolderList())
            for (ScopedStorageDB.RomFile file : db.getRomFileList(folder.id))
                files.put(file.name, file);
        return files;
    }

    /** The app drops an archive opened while the scan of the one before still runs. */
    static boolean archiveScanEnded() {
        // Null means no archive scan has started yet; a thread that has finished also counts as
        // ended.
        return FileDialogScopedStorage.thread == null || !FileDialogScopedStorage.thread.isAlive();
    }

    /**
     * Waits for any previous dialog to close first, so the dialog read afterwards is the new list
     * and not the one still on screen. The menu click only starts the list, so the new dialog is
     * also awaited before its ListView is returned.
     */
    static ListView openList(MainActivity activity) {
        Dialog before = ShadowDialog.getLatestDialog();
        waitFor(() -> before == null || !before.isShowing());
        shadowOf(activity).clickMenuItem(R.id.menu_rom_list);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.lvFileDialog);
    }

    /**
     * Every adapter item is cast to RowWithIconItem; an item of any other type throws
     * ClassCastException.
     */
    static RowWithIconItem row(ListView lv, int position) {
        return (RowWithIconItem) lv.getAdapter().getItem(position);
    }

    /**
     * Scans from row 0 until a description matches, so desc must be present in the list. With
     * duplicates the first match is clicked, and its position is passed as both position and id.
     */
    static void tap(ListView lv, String desc) {
        int position = 0;
        while (!row(lv, position).getDesc().equals(desc)) position++;
        lv.performItemClick(null, position, position);
    }

    /**
     * Calls the list's long-click listener directly with a freshly built row view, then returns
     * the popup the app opened. If the listener opens none, the result is whatever popup was shown
     * last.
     */
    static PopupMenu longPress(ListView lv, int position) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(position, null, lv), position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void addedFolderIsScannedRescannedAndDropped() throws Exception {
        // Seven files go in and five should be stored: a.md, sub/b.sms from the subfolder,
        // one.zip, two.zip and s.7z. readme.txt and launch.cmd are left out by their extension;
        // launch.cmd only mentions md in its content.
        File roms = temp.newFolder("roms");
        write(new File(roms, "a.md"), "a");
        write(new File(roms, "sub/b.sms"), "b");
        zip(new File(roms, "one.zip"), "x.md");
        zip(new File(roms, "two.zip"), "x.md", "y.gg");
        singleSevenZip(new File(roms, "s.7z"));
        write(new File(roms, "readme.txt"), "not a rom");
        write(new File(roms, "launch.cmd"), "ends in md, not a rom");
        MainActivity activity = addFolder(roms);
        assertEquals(0, openIn(roms));

        Map<String, ScopedStorageDB.RomFile> files = stored(activity);
        assertEquals(5, files.size());
        // A plain ROM stores the CRC32 of its content. A single-entry archive stores the CRC of
        // its only entry, and the zip helper fills each entry with its own name, so one.zip gets
        // crc("x.md").
        assertEquals(crc("a"), files.get("a.md").crc32);
        assertEquals(crc("b"), files.get("b.sms").crc32);
        assertEquals(crc("x.md"), files.get("one.zip").crc32);
        assertEquals(crc("z.gg"), files.get("s.7z").crc32);
        // two.zip has two entries and no single content CRC, so its stored value is the CRC32 of
        // its URI bytes moved into the upper 32 bits. For example, a URI CRC of 0x1234ABCD is
        // stored as 0x1234ABCD00000000, leaving the low half zero.
        CRC32 uriHash = new CRC32();
        uriHash.update(files.get("two.zip").uri.getBytes());
        assertEquals(uriHash.getValue() << 32, files.get("two.zip").crc32);

        new File(roms, "a.md").delete();
        write(new File(roms, "c.gg"), "c");
        // The folder's modification time is pushed 5000 ms ahead so it differs from the stored
        // value. Opening the list is then expected to rescan, dropping a.md, adding c.gg and
        // storing the new timestamp.
        roms.setLastModified(roms.lastModified() + 5000);
        openList(activity);
        files = stored(activity);
        assertFalse(files.containsKey("a.md"));
        assertEquals(crc("c"), files.get("c.gg").crc32);
        assertEquals(roms.lastModified(), new ScopedStorageDB(activity).getRomFolderList().get(0).lastModified);
        ShadowDialog.getLatestDialog().dismiss();

        // Changed while the app is closed: the grid at the next launch follows the folder.
        activity.finish();
        new File(roms, "c.gg").delete();
        write(new File(roms, "d.md"), "d");
        roms.setLastModified(roms.lastModified() + 5000);
        // A fresh ACTION_MAIN launch reads the changed folder, and the grid is awaited until its
        // adapter is set.
        MainActivity relaunched = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> grid(relaunched).getAdapter() != null);
        // Names are read from every grid cell in order. They come out sorted by name: b.sms stays
        // because the subfolder is untouched, c.gg is gone and d.md is added.
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < count(relaunched); i++)
            shown.add(cell(relaunched, i).getTvRomName().getText().toString());
        assertEquals(Arrays.asList("b.sms", "d.md", "one.zip", "s.7z", "two.zip"), shown);

        // Deletes the tree bottom-up, since File.delete removes only files and empty directories.
        for (File f : roms.listFiles(File::isFile))
            f.delete();
        new File(roms, "sub/b.sms").delete();
        new File(roms, "sub").delete();
        roms.delete();
        // With its folder gone, opening the list shows the not-found toast, and the folder entry
        // is removed from the database.
        shadowOf(relaunched).clickMenuItem(R.id.menu_rom_list);
        waitFor(() -> activity.getString(R.string.rom_not_found_in_conf_folders).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new ScopedStorageDB(activity).getRomFolderList().isEmpty());
    }

    @Test
    public void listShowsFavouritesFirstWithIconsAndFilters() throws Exception {
        // Grid cells are in name order (alpha.md, beta.gg, zeta.sms), so cell 2 is zeta.sms, the
        // ROM marked favourite.
        File roms = temp.newFolder("roms");
        for (String name : new String[]{"beta.gg", "alpha.md", "zeta.sms"})
            write(new File(roms, name), name);
        MainActivity activity = addFolder(roms);
        cell(activity, 2).getIvFavourite().performClick();

        // The list puts the favourite first and then the rest by name.
        ListView lv = openList(activity);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("zeta.sms", row(lv, 0).getDesc());
        assertEquals("alpha.md", row(lv, 1).getDesc());
        assertEquals("beta.gg", row(lv, 2).getDesc());
        // Icons are checked by the drawable resource they were created from, chosen per extension.
        assertEquals(R.drawable.sms, shadowOf(row(lv, 0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.md, shadowOf(row(lv, 1).getIcon()).getCreatedFromResId());

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etFileDialog)).setText("alp");
        // After "alp" is typed into the filter box, the row count is polled rather than read at
        // once, and only alpha.md should remain.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("alpha.md", row(lv, 0).getDesc());
    }

    @Test
    public void noFolderGivesToast() {
        // With no folder added, the list menu gives only a toast.
        MainActivity activity = start(MainActivity.class, new android.content.Intent());
        shadowOf(activity).clickMenuItem(R.id.menu_rom_list);
        waitFor(() -> activity.getString(R.string.rom_not_found_in_conf_folders).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openingPlainRomsAndArchives() throws Exception {
        // none.zip and w.7z hold only text files, so neither has a ROM. two.zip and t.7z hold two
        // ROMs each and ask which one to open.
        File roms = temp.newFolder("roms");
        write(new File(roms, "plain.md"), "plain");
        zip(new File(roms, "one.zip"), "inner/x.md");
        zip(new File(roms, "two.zip"), "x.md", "y.gg");
        singleSevenZip(new File(roms, "s.7z"));
        sevenZip(new File(roms, "t.7z"), "t1.md", "t2.sms");
        zip(new File(roms, "none.zip"), "readme.txt");
        sevenZip(new File(roms, "w.7z"), "w.txt");
        MainActivity activity = addFolder(roms);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // A plain ROM is copied into filesDir/temp, and that copy's path is stored as
        // last_open_rom.
        tap(openList(activity), "plain.md");
        waitFor(() -> loadedRom(activity).equals("plain.md"));
        assertEquals(0, openIn(roms));
        assertEquals(new File(activity.getFilesDir(), "temp/plain.md").getAbsolutePath(), prefs.getString("last_open_rom", ""));

        // Grid order by name: none.zip, one.zip, plain.md, s.7z, t.7z, two.zip
        cell(activity, 1).getIvBoxart().performClick();
        // Cell 1 is one.zip. Its entry is loaded under the bare name x.md, and the copy holds
        // "inner/x.md", the entry's path written as content, which shows the right entry was
        // extracted. Each wait also requires the archive thread to end, so the next archive click
        // is not dropped.
        waitFor(() -> loadedRom(activity).equals("x.md") && archiveScanEnded());
        assertEquals("inner/x.md", new String(java.nio.file.Files.readAllBytes(new File(prefs.getString("last_open_rom", "")).toPath())));
        // Cell 3 is s.7z, whose single entry z.gg opens directly.
        cell(activity, 3).getIvBoxart().performClick();
        waitFor(() -> loadedRom(activity).equals("z.gg") && archiveScanEnded());

        // Cell 5 is two.zip. Its two ROMs are listed in a chooser dialog, and the wait requires
        // that ListView with both rows before row 1, y.gg, is clicked.
        cell(activity, 5).getIvBoxart().performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.lvFileDialog) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFileDialog)).getAdapter().getCount() == 2);
        ListView entries = ShadowDialog.getLatestDialog().findViewById(R.id.lvFileDialog);
        assertEquals("y.gg", row(entries, 1).getDesc());
        entries.performItemClick(null, 1, 1);
        waitFor(() -> loadedRom(activity).equals("y.gg") && archiveScanEnded());
        waitFor(() -> openIn(roms) == 0);

        // Cell 4 is t.7z. Its chooser lists t1.md then t2.sms, and row 1 opens t2.sms.
        cell(activity, 4).getIvBoxart().performClick();
        waitFor(() -> ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFileDialog)).getAdapter().getCount() == 2
                && row(((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFileDialog)), 0).getDesc().equals("t1.md"));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFileDialog)).performItemClick(null, 1, 1);
        waitFor(() -> loadedRom(activity).equals("t2.sms"));
        waitFor(() -> openIn(roms) == 0);

        // Cell 0 is none.zip, which has no ROM inside, so only the toast appears.
        cell(activity, 0).getIvBoxart().performClick();
        waitFor(() -> activity.getString(R.string.rom_not_found_in_provided_zip).equals(ShadowToast.getTextOfLatestToast()));

        // An archive with nothing to list, tapped in the list, leaves the list's rows tappable.
        for (String[] taps : new String[][]{{"w.7z", "plain.md", "plain.md"}, {"none.zip", "s.7z", "z.gg"}}) {
            // Each triple gives an archive with no ROM to tap, then a row to tap in the same list,
            // then the ROM name expected to load. s.7z loads as its entry z.gg.
            ListView list = openList(activity);
            // The toast count is read before the tap, so the wait detects a new toast even when
            // its text matches the previous one.
            int toasts = ShadowToast.shownToastCount();
            tap(list, taps[0]);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            tap(list, taps[1]);
            waitFor(() -> loadedRom(activity).equals(taps[2]));
        }
    }

    @Test
    public void longPressAddsShortcutsAndHidesChangeIconWithoutBoxart() throws Exception {
        // Rows and cells are both in name order, so list row 1 is sonic.md and grid cell 0 is
        // alex.sms, giving one shortcut for each ROM.
        File roms = temp.newFolder("roms");
        write(new File(roms, "sonic.md"), "sonic");
        write(new File(roms, "alex.sms"), "alex");
        MainActivity activity = addFolder(roms);
        // Boxart download switched off in Settings > Interface.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("download_boxart", false).commit();

        ListView lv = openList(activity);
        // With boxart download off, the change-icon item is hidden in the list's popup and in the
        // grid's popup alike.
        PopupMenu popup = longPress(lv, 1);
        assertFalse(popup.getMenu().findItem(R.id.option_change_icon).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.option_add_shortcut));
        // The list dialog is dismissed so the grid cell can be long-pressed next.
        ShadowDialog.getLatestDialog().dismiss();

        cell(activity, 0).getIvBoxart().performLongClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.option_change_icon).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.option_add_shortcut));

        // Robolectric's launcher moves a dynamic shortcut to the pinned ones when a pin is requested.
        List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(2, shortcuts.size());
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts) {
            // Each shortcut's id equals the rom_uri extra of its intent, and the intent targets
            // MainActivity.
            assertEquals(shortcut.getId(), shortcut.getIntent().getStringExtra("rom_uri"));
            assertEquals(MainActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
            labels.add(shortcut.getShortLabel().toString());
        }
        assertTrue(labels.contains("sonic.md"));
        assertTrue(labels.contains("alex.sms"));

        // Launching MainActivity with a shortcut's intent should load the ROM named by its label.
        MainActivity fromShortcut = start(MainActivity.class, shortcuts.get(0).getIntent());
        waitFor(() -> loadedRom(fromShortcut).equals(shortcuts.get(0).getShortLabel().toString()));
    }

    @Test
    public void cleanDirKeepsWhatTheAppStillUses() throws Exception {
        MainActivity activity = start(MainActivity.class, new android.content.Intent());
        File dir = new File(activity.getFilesDir(), "temp");
        // The first five names are bound by index to the five preference keys below. The rest are
        // expected to survive through per-ROM settings, a sticker, the current ROM argument and
        // the .nomedia marker.
        String[] kept = {"bios.bin", "last.md", "second.md", "portrait.png", "landscape.png", "patch.ips", "bgl.png", "bgp.png", "star.png", "current.md", ".nomedia"};
        for (String name : kept)
            write(new File(dir, name), name);
        write(new File(dir, "old.md"), "old");
        write(new File(dir, "sub/inner.md"), "inner");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        String[] keys = {"bios_file", "last_open_rom", "second_last_open_rom", "custom_skin_portrait", "custom_skin_landscape"};
        for (int i = 0; i < keys.length; i++)
            editor.putString(keys[i], new File(dir, kept[i]).getAbsolutePath());
        editor.commit();
        PerROMSettingsDB perROMSettingsDB = new PerROMSettingsDB(activity);
        perROMSettingsDB.update(1, "IPS_UPS_PATCH", new File(dir, "patch.ips").getAbsolutePath());
        perROMSettingsDB.update(2, "PER_ROM_BG_LANDSCAPE", new File(dir, "bgl.png").getAbsolutePath());
        perROMSettingsDB.update(3, "PER_ROM_BG_PORTRAIT", new File(dir, "bgp.png").getAbsolutePath());
        // Reading the sticker list first makes StickerDB create stickers.db. openDatabase with
        // flags 0 opens read-write without creating, so it would fail on a missing file.
        new it.valrador.pizzaboyscpro.db.StickerDB(activity).getStickersList();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(activity.getDatabasePath("stickers.db").getPath(), null, 0);
        // The sticker row points to another directory, yet star.png in dir is expected to survive,
        // so the match is by file name.
        db.execSQL("INSERT INTO sticker (path) VALUES (?)", new Object[]{"/elsewhere/star.png"});
        db.close();

        // current.md is likewise passed with an unrelated directory and is kept by name.
        Common.cleanDir(activity, dir.getAbsolutePath(), new File("/any/current.md"));
        for (String name : kept)
            assertTrue(name, new File(dir, name).exists());
        assertFalse(new File(dir, "old.md").exists());
        // Subfolders are removed with their contents, not just emptied. listFiles returning null
        // confirms that the directory no longer exists.
        assertFalse(new File(dir, "sub").exists());
        assertNull(new File(dir, "sub").listFiles());
    }
}
