/*
 * Tests PerROMSettingsActivity against PerROMSettingsDB. Each test loads sonic.md through the
 * rom_uri extra. The settings screen is then opened from MainActivity's menu, so the started
 * activity gets the extras MainActivity sends. Preferences must show the values stored for that
 * ROM's hash, and changes must be written back only under it. Rows stored under OTHER must stay
 * unchanged. The main looper is idled after clicks so posted fragment work and dialogs run before
 * they are inspected.
 */
package it.valrador.pizzaboyscpro;

import static documents.LocalDocumentsProvider.documentUri;
import static it.valrador.pizzaboyscpro.MainActivityTest.crc;
import static it.valrador.pizzaboyscpro.MainActivityTest.loadedRom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import documents.LocalDocumentsProvider;
import it.valrador.pizzaboyscpro.db.PerROMSettingsDB;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerROMSettingsActivityTest extends TestSupport {
    /**
     * A second ROM hash whose rows must never change.
     */
    private static final int OTHER = 12345;
    private MainActivity main;
    private int hash;
    private PerROMSettingsDB db;

    /** Loads sonic.md in MainActivity. */
    private void loadRom() throws Exception {
        File rom = write(new File(temp.getRoot(), "sonic.md"), "sonic");
        main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("rom_uri", LocalDocumentsProvider.documentUri(rom).toString()));
        waitFor(() -> loadedRom(main).equals("sonic.md"));
        // The int cast of the content CRC, matching the ROM_HASH extra MainActivity sends.
        hash = (int) crc("sonic");
        db = new PerROMSettingsDB(main);
    }

    /** The settings of the loaded ROM, as MainActivity's menu opens them. */
    private PerROMSettingsActivity romSettings() {
        shadowOf(main).clickMenuItem(R.id.menu_rom_settings);
        return start(PerROMSettingsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static PreferenceFragmentCompat screen(PerROMSettingsActivity activity) {
        // Idles the looper so the fragment transaction has run before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Picks value in the list dialog of key, as a user taps it. */
    private static void choose(PreferenceFragmentCompat screen, String key, String value) {
        ListPreference preference = screen.findPreference(key);
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Finds the value's position among the entry values and clicks that row. A value that is
        // not listed gives -1 and the click fails.
        int index = Arrays.asList(preference.getEntryValues()).indexOf(value);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preferencesShowStoredValuesAndWriteChanges() throws Exception {
        loadRom();
        // Columns: preference key, database column, stored value expected on screen, value to
        // choose next.
        String[][] stored = {{"console_region", "CONSOLE_REGION", "Japan", "USA"}, {"storage_type", "STORAGE_TYPE", "SRAM", "EEPROM"},
                {"storage_size", "STORAGE_SIZE", "32KB", "64KB"}, {"analog_stick", "ANALOG_STICK", "Enabled", "Disabled"},
                {"per_rom_dpad_disable_diagonals", "DPAD_DISABLE_DIAGONALS", "Disabled", "Enabled"},
                {"per_rom_buttons_style", "PER_ROM_BUTTONS_STYLE", "Modern", "default"}, {"per_rom_bg_color", "PER_ROM_BG_COLOR", "Blue", "Grey"},
                {"per_rom_full_skin", "PER_ROM_FULL_SKIN", "retro", "none"}, {"low_precision_bios", "LOW_PRECISION_BIOS", "Enabled", "Auto"}};
        // A skins/retro folder must exist for "retro" to be a valid full-skin choice; see the last
        // test.
        new File(main.getFilesDir(), "skins/retro").mkdirs();
        for (String[] row : stored) {
            db.update(hash, row[1], row[2]);
            // Gives OTHER a value in every column, so a write to the wrong hash would show up.
            db.update(OTHER, row[1], "other");
        }
        // The comma-joined "A,C" must appear as the set {A, C}, and "Toggle" must show as checked.
        db.update(hash, "COMBO_BUTTON", "A,C");
        db.update(hash, "COMBO_BUTTON_TOGGLE", "Toggle");
        // Only the file name of a stored path is shown as the summary.
        db.update(hash, "IPS_UPS_PATCH", "/x/fix.ips");
        db.update(hash, "PER_ROM_BG_PORTRAIT", "/x/bgp.png");
        PreferenceFragmentCompat screen = screen(romSettings());

        for (String[] row : stored)
            assertEquals(row[0], row[2], ((ListPreference) screen.findPreference(row[0])).getValue());
        assertEquals(new HashSet<>(Arrays.asList("A", "C")), ((MultiSelectListPreference) screen.findPreference("combo_button")).getValues());
        assertTrue(((CheckBoxPreference) screen.findPreference("combo_button_toggle")).isChecked());
        assertEquals("fix.ips", screen.findPreference("ips_ups_patch").getSummary());
        assertEquals("bgp.png", screen.findPreference("per_rom_bg_portrait").getSummary());
        // Nothing is stored for the landscape background, so its summary reads "default".
        assertEquals("default", screen.findPreference("per_rom_bg_landscape").getSummary());

        for (String[] row : stored) {
            choose(screen, row[0], row[3]);
            assertEquals(row[0], row[3], db.getROMSetting(hash, row[1], null));
            assertEquals("other", db.getROMSetting(OTHER, row[1], null));
        }
        screen.findPreference("combo_button_toggle").performClick();
        // Unchecking the box stores "Normal".
        assertEquals("Normal", db.getROMSetting(hash, "COMBO_BUTTON_TOGGLE", null));
    }

    @Test
    public void comboButtonsStoredCommaJoinedAndReadBack() throws Exception {
        loadRom();
        shadowOf(main).clickMenuItem(R.id.menu_rom_settings);
        ActivityController<PerROMSettingsActivity> first = Robolectric.buildActivity(PerROMSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PreferenceFragmentCompat screen = screen(first.get());
        // With nothing stored, the combo defaults to A and B.
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), ((MultiSelectListPreference) screen.findPreference("combo_button")).getValues());
        screen.findPreference("combo_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Toggles rows 0, 2 and 6: A goes off, C and the seventh entry come on, and B stays on.
        // The stored result is B, C and Start, so row 6 is Start.
        for (int index : new int[]{0, 2, 6})
            list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // Only the positive button commits the selection to the database.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> stored = Arrays.asList(db.getROMSetting(hash, "COMBO_BUTTON", null).split(","));
        assertEquals(new HashSet<>(Arrays.asList("B", "C", "Start")), new HashSet<>(stored));
        // The size check rules out duplicates and empty pieces that the set comparison would hide.
        assertEquals(3, stored.size());

        // The first screen is destroyed before reopening, so the new one must read the combo back
        // from the database.
        first.pause().stop().destroy();
        PreferenceFragmentCompat again = screen(romSettings());
        assertEquals(new HashSet<>(stored), ((MultiSelectListPreference) again.findPreference("combo_button")).getValues());
    }

    @Test
    public void patchAndBackgroundPicks() throws Exception {
        loadRom();
        PerROMSettingsActivity activity = romSettings();
        PreferenceFragmentCompat screen = screen(activity);
        // With no patch stored, the summary is the literal text "null".
        assertEquals("null", screen.findPreference("ips_ups_patch").getSummary());

        screen.findPreference("ips_ups_patch").performClick();
        pick(activity, documentUri(write(new File(temp.getRoot(), "fix.ips"), "PATCH")));
        // The picked patch is copied to files/temp under its own name, and that path is stored.
        assertEquals(new File(main.getFilesDir(), "temp/fix.ips").getAbsolutePath(), new File(db.getROMSetting(hash, "IPS_UPS_PATCH", null)).getAbsolutePath());
        assertEquals("fix.ips", screen.findPreference("ips_ups_patch").getSummary());
        screen.findPreference("ips_ups_patch").performClick();
        cancelPick(activity);
        // Cancelling the picker clears the patch to an empty string and the summary goes back to
        // "null".
        assertEquals("", db.getROMSetting(hash, "IPS_UPS_PATCH", null));
        assertEquals("null", screen.findPreference("ips_ups_patch").getSummary());

        String[][] backgrounds = {{"per_rom_bg_portrait", "PER_ROM_BG_PORTRAIT"}, {"per_rom_bg_landscape", "PER_ROM_BG_LANDSCAPE"}};
        for (String[] bg : backgrounds) {
            screen.findPreference(bg[0]).performClick();
            pick(activity, documentUri(write(new File(temp.getRoot(), bg[0] + ".png"), "img")));
            // A picked background is copied to files/images under its own name. Cancelling the
            // picker resets it to "default".
            assertEquals(new File(main.getFilesDir(), "images/" + bg[0] + ".png").getAbsolutePath(), new File(db.getROMSetting(hash, bg[1], null)).getAbsolutePath());
            assertEquals(bg[0] + ".png", screen.findPreference(bg[0]).getSummary());
            screen.findPreference(bg[0]).performClick();
            cancelPick(activity);
            assertEquals("default", db.getROMSetting(hash, bg[1], null));
            assertEquals("default", screen.findPreference(bg[0]).getSummary());
        }
    }

    @Test
    public void fullSkinListIsNoneAndEachSkinFolder() throws Exception {
        loadRom();
        new File(main.getFilesDir(), "skins/neon").mkdirs();
        // A plain file in skins is not a skin. Only folders follow "none" in the entry list.
        write(new File(main.getFilesDir(), "skins/stray.txt"), "not a skin");
        PreferenceFragmentCompat screen = screen(romSettings());
        assertEquals(Arrays.asList("none", "neon"), Arrays.asList(((ListPreference) screen.findPreference("per_rom_full_skin")).getEntryValues()));
    }
}
