/*
 * Tests MainActivity's ROM grid: adding a folder, opening ROMs, search, favourite, recent and all
 * filters, the rom_uri start extra and custom icons. The static helpers are shared with
 * BoxartTest, CommonFilesTest and PerROMSettingsActivityTest. addFolder drives the add-folder menu
 * and answers the document picker with a tree URI. grid lays the RecyclerView out so its cells
 * exist. crc computes the CRC-32 the app uses as a ROM's hash.
 */
package it.valrador.pizzaboyscpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import documents.LocalDocumentsProvider;
import it.valrador.pizzaboyscpro.db.ScopedStorageDB;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * A relative path, so it resolves against the working directory the tests run from.
     */
    static final File IMAGE = new File("src/main/res/drawable/png.png");

    static MainActivity addFolder(File folder) {
        MainActivity activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // A one-element array lets the lambda record the first adapter, since captured locals must
        // be effectively final.
        RecyclerView.Adapter<?>[] first = new RecyclerView.Adapter<?>[1];
        // Waits for the initial adapter. The check after the pick then detects the grid switching
        // to a new adapter once the folder is scanned.
        waitFor(() -> (first[0] = grid(activity).getAdapter()) != null);
        shadowOf(activity).clickMenuItem(R.id.menu_add_rom_folder);
        // Answers the picker opened by the menu item with the folder's tree URI.
        pick(activity, LocalDocumentsProvider.treeUri(folder));
        waitFor(() -> grid(activity).getAdapter() != first[0]);
        return activity;
    }

    static RecyclerView grid(MainActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rvRoms);
        // Without a measure and layout pass, findViewHolderForAdapterPosition returns null. The
        // 100000-pixel height lets every cell in these tests be laid out at once.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 100000);
        return rv;
    }

    static NewRomsPickerAdapter.ViewHolder cell(MainActivity activity, int position) {
        return (NewRomsPickerAdapter.ViewHolder) grid(activity).findViewHolderForAdapterPosition(position);
    }

    static int count(MainActivity activity) {
        return grid(activity).getAdapter().getItemCount();
    }

    static long crc(String content) {
        CRC32 crc32 = new CRC32();
        // Uses the platform default charset. The result is unsigned, from 0 to 2^32-1, so callers
        // cast it to int where the app stores a signed hash.
        crc32.update(content.getBytes());
        return crc32.getValue();
    }

    static String loadedRom(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvLoadedRom)).getText().toString();
    }

    @Test
    public void startShowsEmptyGrid() {
        MainActivity activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> grid(activity).getAdapter() != null);
        assertEquals(0, count(activity));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // These defaults must already be stored after the first start, even though no settings
        // screen was opened.
        assertTrue(prefs.getBoolean("download_boxart", false));
        assertEquals(19, prefs.getInt("button_up", 0));
    }

    @Test
    public void gridOpensRomAndRecordsIt() throws Exception {
        File roms = temp.newFolder("roms");
        write(new File(roms, "sonic.md"), "sonic");
        write(new File(roms, "alex.sms"), "alex");
        MainActivity activity = addFolder(roms);
        assertEquals(2, count(activity));
        // Cells are ordered by name, so alex.sms is at position 0 and sonic.md at position 1.
        assertEquals("alex.sms", cell(activity, 0).getTvRomName().getText().toString());
        cell(activity, 1).getIvBoxart().performClick();
        waitFor(() -> loadedRom(activity).equals("sonic.md"));
        cell(activity, 0).getIvBoxart().performClick();
        waitFor(() -> loadedRom(activity).equals("alex.sms"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("alex.sms", new File(prefs.getString("last_open_rom", "")).getName());
        assertEquals("sonic.md", new File(prefs.getString("second_last_open_rom", "")).getName());
        // The second-last path points at a readable copy of sonic.md that holds its original
        // content.
        assertEquals("sonic", new String(Files.readAllBytes(new File(prefs.getString("second_last_open_rom", "")).toPath())));

        shadowOf(activity).clickMenuItem(R.id.menu_rom_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerROMSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // ROM_HASH is the int CRC of the loaded ROM's content. BASE_PATH is the files directory
        // with a trailing slash.
        assertEquals((int) crc("alex"), settings.getIntExtra("ROM_HASH", 0));
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", settings.getStringExtra("BASE_PATH"));
    }

    @Test
    public void gridStylesSearchAndFavouriteStar() throws Exception {
        File roms = temp.newFolder("roms");
        for (String name : new String[]{"alpha.md", "beta.gg", "gamma.32x"})
            write(new File(roms, name), name);
        MainActivity activity = addFolder(roms);
        assertEquals(3, count(activity));

        ((EditText) activity.findViewById(R.id.etSearchRom)).setText("BET");
        assertEquals(1, count(activity));
        assertEquals("beta.gg", cell(activity, 0).getTvRomName().getText().toString());
        ((EditText) activity.findViewById(R.id.etSearchRom)).setText("");

        // With the search cleared, alphabetical order puts gamma.32x at position 2.
        cell(activity, 2).getIvFavourite().performClick();
        ScopedStorageDB.RomFile gamma = null;
        // The favourite flag is checked in the database by scanning every stored folder's files
        // for gamma.32x.
        for (ScopedStorageDB.RomFolder folder : new ScopedStorageDB(activity).getRomFolderList())
            for (ScopedStorageDB.RomFile file : new ScopedStorageDB(activity).getRomFileList(folder.id))
                if (file.name.equals("gamma.32x")) gamma = file;
        assertTrue(gamma.favourite);
        activity.findViewById(R.id.btnFavourites).performClick();
        assertEquals(1, count(activity));
        assertEquals("gamma.32x", cell(activity, 0).getTvRomName().getText().toString());

        activity.findViewById(R.id.btnRecents).performClick();
        // No ROM has been opened yet, so the recent list is empty. Opening beta.gg below makes it
        // the only entry.
        assertEquals(0, count(activity));
        activity.findViewById(R.id.btnAll).performClick();
        assertEquals(3, count(activity));
        cell(activity, 1).getIvBoxart().performClick();
        waitFor(() -> loadedRom(activity).equals("beta.gg"));
        activity.findViewById(R.id.btnRecents).performClick();
        assertEquals(1, count(activity));
        assertEquals("beta.gg", cell(activity, 0).getTvRomName().getText().toString());
        // The favourite flag must survive the filter switches.
        assertTrue(new ScopedStorageDB(activity).getRomFileByUri(gamma.uri).favourite);
    }

    @Test
    public void romUriExtraOpensThatRom() throws Exception {
        File rom = write(new File(temp.getRoot(), "streets.md"), "streets");
        // A rom_uri extra makes the activity open that ROM on start, without the grid.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("rom_uri", LocalDocumentsProvider.documentUri(rom).toString());
        MainActivity activity = start(MainActivity.class, intent);
        waitFor(() -> loadedRom(activity).equals("streets.md"));
        assertEquals("streets.md", new File(PreferenceManager.getDefaultSharedPreferences(activity).getString("last_open_rom", "")).getName());
    }

    @Test
    public void customBoxartFromGrid() throws Exception {
        File roms = temp.newFolder("roms");
        write(new File(roms, "sonic.md"), "sonic");
        MainActivity activity = addFolder(roms);
        RecyclerView.Adapter<?> before = grid(activity).getAdapter();
        // A long click opens a popup whose change-icon item must be visible.
        cell(activity, 0).getIvBoxart().performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.option_change_icon).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.option_change_icon));
        pick(activity, LocalDocumentsProvider.documentUri(IMAGE));

        // A custom icon is stored under the decimal CRC, unlike the hex-named download cache in
        // BoxartTest.
        File boxart = new File(activity.getFilesDir(), "boxart/" + crc("sonic") + ".png");
        assertTrue(boxart.exists());
        // After the icon changes, the grid is rebuilt with a new adapter, and the cell then shows
        // the stored file.
        waitFor(() -> grid(activity).getAdapter() != before);
        BitmapDrawable shown = (BitmapDrawable) cell(activity, 0).getIvBoxart().getDrawable();
        assertEquals(boxart.getAbsolutePath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
    }

    @Test
    public void customBoxartFromList() throws Exception {
        File roms = temp.newFolder("roms");
        write(new File(roms, "sonic.md"), "sonic");
        MainActivity activity = addFolder(roms);
        // The list view and its rows are reached through RomLibraryTest's helpers.
        ListView lv = RomLibraryTest.openList(activity);
        RowWithIconItem row = RomLibraryTest.row(lv, 0);
        Bitmap iconBefore = row.getIcon();
        PopupMenu popup = RomLibraryTest.longPress(lv, 0);
        assertTrue(popup.getMenu().findItem(R.id.option_change_icon).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.option_change_icon));
        // The flag is set while the picker is open.
        assertTrue(activity.inhibitRomResume);
        pick(activity, LocalDocumentsProvider.documentUri(IMAGE));

        assertTrue(new File(activity.getFilesDir(), "boxart/" + crc("sonic") + ".png").exists());
        // The row must hold a new icon bitmap once the image is picked.
        assertNotSame(iconBefore, row.getIcon());
    }
}
