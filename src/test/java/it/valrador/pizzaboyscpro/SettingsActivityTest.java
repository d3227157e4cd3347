/*
 * Robolectric tests of the settings screens, opened the way MainActivity's menu starts
 * SettingsActivity. Helpers idle the main looper, read the preference fragment shown in
 * R.id.settings, and open a header to reach its sub-screen, so each step works on the fragment
 * currently on screen. The tests check file picks copied into app folders and their summaries, and
 * the string "null" stored when a pick is cancelled. They also cover key binding through a
 * key-press dialog, full-skin import and removal, the save-folder copy, and RetroAchievements
 * login against a local server set through a system property.
 */
package it.valrador.pizzaboyscpro;

import static documents.LocalDocumentsProvider.documentUri;
import static documents.LocalDocumentsProvider.treeUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retroachievements.RetroAchievementsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends TestSupport {
    /**
     * Preference keys of every bindable button. DEFAULTS holds the expected default at the same
     * index, so both arrays must keep the same length (20) and order.
     */
    private static final String[] BUTTONS = {"button_up", "button_down", "button_left", "button_right", "button_a", "button_b",
            "button_c", "button_combo_key", "button_mode", "button_start", "button_menu", "button_speed_up", "button_speed_down",
            "button_turbo_a", "button_turbo_b", "button_x", "button_y", "button_z", "button_quick_save", "button_quick_load"};
    /**
     * Values are Android key codes, shown through KeyEvent.keyCodeToString; 0 is KEYCODE_UNKNOWN.
     */
    private static final int[] DEFAULTS = {19, 20, 21, 22, 96, 97, 98, 0, 110, 108, 82, 0, 0, 0, 0, 99, 100, 101, 0, 0};

    /**
     * Set by settings() and read by prefs() and dir(), so those may be used only after settings()
     * has run.
     */
    private MainActivity main;

    /** Settings as MainActivity's menu opens them. */
    private SettingsActivity settings() {
        main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The intent MainActivity tried to start is taken from its shadow and started for real, so
        // the settings activity gets the same action and extras as from the menu.
        return start(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static PreferenceFragmentCompat screen(SettingsActivity activity) {
        // Idling first lets pending fragment transactions commit, so the lookup returns the screen
        // just opened or just popped back to.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static PreferenceFragmentCompat open(SettingsActivity activity, String header) {
        // The header click replaces the fragment, so the screen is read again instead of reusing
        // the header list.
        screen(activity).findPreference(header).performClick();
        return screen(activity);
    }

    /**
     * String.valueOf turns a null summary into "null" instead of throwing.
     */
    private static String summary(PreferenceFragmentCompat screen, String key) {
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    /**
     * A path under the main activity's files directory, for example dir("skins/retro").
     */
    private File dir(String name) {
        return new File(main.getFilesDir(), name);
    }

    @Test
    public void headersOpenEachScreen() {
        SettingsActivity activity = settings();
        // Each pair maps a header key to the simple class name of the fragment it should open.
        String[][] headers = {{"header_general", "GeneralPreferenceFragment"}, {"header_interface", "InterfacePreferenceFragment"},
                {"header_joypad", "JoypadPreferenceFragment"}, {"header_video", "VideoPreferenceFragment"},
                {"header_full_skin", "FullSkinPreferenceFragment"}, {"header_save", "SavePreferenceFragment"},
                {"header_speed_rates", "SpeedRatesFragment"}, {"header_retroachievements", "RetroachievementsPreferenceFragment"}};
        for (String[] header : headers) {
            assertEquals(header[1], open(activity, header[0]).getClass().getSimpleName());
            // Popping returns to the header list before the next header is opened.
            activity.getSupportFragmentManager().popBackStackImmediate();
            assertEquals("HeaderPreferenceFragment", screen(activity).getClass().getSimpleName());
        }
    }

    @Test
    public void generalBiosPickAndPermissions() throws Exception {
        SettingsActivity activity = settings();
        PreferenceFragmentCompat general = open(activity, "header_general");

        // The picked file is copied into filesDir/temp under its own name, and its path is stored
        // in bios_file.
        general.findPreference("bios_file").performClick();
        pick(activity, documentUri(write(new File(temp.getRoot(), "bios.md"), "bios")));
        assertEquals(new File(dir("temp"), "bios.md").getAbsolutePath(), new File(prefs().getString("bios_file", "")).getAbsolutePath());
        assertEquals("bios.md", summary(general, "bios_file"));

        general.findPreference("bios_file").performClick();
        // For a zip, its entry is extracted. The zip helper writes each entry's name as its
        // content, so reading "scd.bin" shows the stored file is that entry, and the summary shows
        // the entry name.
        pick(activity, documentUri(zip(temp.newFile("bios.zip"), "scd.bin")));
        assertEquals("scd.bin", new String(Files.readAllBytes(new File(prefs().getString("bios_file", "")).toPath())));
        assertEquals("scd.bin", summary(general, "bios_file"));
        assertEquals(0, openIn(temp.getRoot()));

        general.findPreference("bios_file").performClick();
        // Cancelling the picker stores the string "null", and the summary shows it as well.
        cancelPick(activity);
        assertEquals("null", prefs().getString("bios_file", ""));
        assertEquals("null", summary(general, "bios_file"));

        general.findPreference("permissions").performClick();
        // The permissions item opens the system app-details screen for this package.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:it.valrador.pizzaboyscpro"), details.getData());
    }

    @Test
    public void interfaceBackgroundsSkinsAndBoxartSettings() throws Exception {
        SettingsActivity activity = settings();
        // Created before the screen opens, which is then expected to list retro after none.
        dir("skins/retro").mkdirs();
        PreferenceFragmentCompat screen = open(activity, "header_interface");
        assertArrayEquals(new CharSequence[]{"none", "retro"}, ((ListPreference) screen.findPreference("custom_full_skin")).getEntryValues());

        screen.findPreference("custom_skin_portrait").performClick();
        // Skin images are copied into filesDir/images instead of temp.
        pick(activity, documentUri(write(new File(temp.getRoot(), "portrait.png"), "p")));
        assertEquals(new File(dir("images"), "portrait.png").getAbsolutePath(), new File(prefs().getString("custom_skin_portrait", "")).getAbsolutePath());
        assertEquals("portrait.png", summary(screen, "custom_skin_portrait"));
        screen.findPreference("custom_skin_landscape").performClick();
        pick(activity, documentUri(write(new File(temp.getRoot(), "landscape.png"), "l")));
        assertEquals("landscape.png", new File(prefs().getString("custom_skin_landscape", "")).getName());
        screen.findPreference("custom_skin_portrait").performClick();
        cancelPick(activity);
        assertEquals("null", prefs().getString("custom_skin_portrait", ""));
        assertEquals("null", summary(screen, "custom_skin_portrait"));
        screen.findPreference("custom_skin_landscape").performClick();
        cancelPick(activity);
        assertEquals("null", prefs().getString("custom_skin_landscape", ""));

        // The default passed is false, so a true result means the setting is stored as true.
        assertTrue(prefs().getBoolean("download_boxart", false));
        assertArrayEquals(new CharSequence[]{"resolve", "crc32", "filename"}, ((ListPreference) screen.findPreference("boxart_filename_style")).getEntryValues());
        // One boxart URL preference per key; each is only checked to exist.
        for (String key : new String[]{"boxart_url_null", "boxart_url_md", "boxart_url_sms", "boxart_url_gg", "boxart_url_32x"})
            assertNotNull(key, screen.findPreference(key));
    }

    @Test
    public void joypadKeysSetByKeyPressAndReset() {
        SettingsActivity activity = settings();
        PreferenceFragmentCompat joypad = open(activity, "header_joypad");
        // Before any change, every summary shows its default key name.
        for (int i = 0; i < BUTTONS.length; i++)
            assertEquals(BUTTONS[i], KeyEvent.keyCodeToString(DEFAULTS[i]), summary(joypad, BUTTONS[i]));

        for (int i = 0; i < BUTTONS.length; i++) {
            // Each click opens the key dialog, found by its fragment tag. One ACTION_DOWN should
            // store the code, update the summary and close the dialog.
            joypad.findPreference(BUTTONS[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ((DialogFragment) joypad.getParentFragmentManager().findFragmentByTag("taggiasca")).getDialog();
            // KEYCODE_BUTTON_1 plus the index gives each button a different code, so a value
            // stored under the wrong key would show.
            int keyCode = KeyEvent.KEYCODE_BUTTON_1 + i;
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(keyCode, prefs().getInt(BUTTONS[i], -1));
            assertEquals(KeyEvent.keyCodeToString(keyCode), summary(joypad, BUTTONS[i]));
        }

        // Reset should put every button back to its DEFAULTS value and summary.
        joypad.findPreference("reset").performClick();
        for (int i = 0; i < BUTTONS.length; i++) {
            assertEquals(BUTTONS[i], DEFAULTS[i], prefs().getInt(BUTTONS[i], -1));
            assertEquals(KeyEvent.keyCodeToString(DEFAULTS[i]), summary(joypad, BUTTONS[i]));
        }
    }

    @Test
    public void fullSkinsImportSaveTemplateAndRemove() throws Exception {
        SettingsActivity activity = settings();
        PreferenceFragmentCompat skins = open(activity, "header_full_skin");
        // With no skin folders yet, only "none" is offered.
        ListPreference choice = skins.findPreference("custom_full_skin");
        assertEquals(Collections.singletonList("none"), Arrays.asList(choice.getEntryValues()));

        skins.findPreference("full_skin_import_from_zip").performClick();
        // Import from zip unpacks retro.zip into skins/retro and keeps entry subfolders such as
        // parts/.
        pick(activity, documentUri(zip(temp.newFile("retro.zip"), "portrait.png", "parts/button.png")));
        assertEquals("parts/button.png", new String(Files.readAllBytes(new File(dir("skins/retro"), "parts/button.png").toPath())));

        File neon = temp.newFolder("neon");
        write(new File(neon, "landscape.png"), "neon");
        skins.findPreference("full_skin_import_from_folder").performClick();
        // A picked tree is copied into skins/ under the folder's name.
        pick(activity, treeUri(neon));
        assertEquals("neon", new String(Files.readAllBytes(new File(dir("skins/neon"), "landscape.png").toPath())));
        // The skins after "none" are compared sorted, since this test does not fix their order.
        assertEquals(Arrays.asList("none", "neon", "retro"), sorted(choice.getEntryValues()));

        skins.findPreference("full_skin_save_dummy_template").performClick();
        // The template item starts an ACTION_CREATE_DOCUMENT picker. The picked document should
        // then receive the bundled skin.zip bytes unchanged.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        File template = temp.newFile("dummy_template.zip");
        pick(activity, documentUri(template));
        // This path is relative to the working directory the tests run in.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/skin.zip").toPath()), Files.readAllBytes(template.toPath()));

        skins.findPreference("full_skin_remove").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        // The remove dialog lists skin names. Two are listed, so retro's position is looked up
        // rather than assumed.
        int retro = list.getAdapter().getItem(0).equals("retro") ? 0 : 1;
        list.performItemClick(null, retro, retro);
        assertFalse(dir("skins/retro").exists());
        assertEquals("Full skin removed", ShadowToast.getTextOfLatestToast());
        // After removal, the choice list keeps only none and neon.
        assertEquals(Arrays.asList("none", "neon"), Arrays.asList(choice.getEntryValues()));
    }

    /**
     * Copies the values to strings and sorts all but the first, which stays in place. Sorting the
     * subList view reorders the backing list. It needs at least one value, since an empty array
     * makes subList(1, 0) throw.
     */
    private static java.util.List<String> sorted(CharSequence[] values) {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (CharSequence value : values)
            list.add(value.toString());
        Collections.sort(list.subList(1, list.size()));
        return list;
    }

    @Test
    public void saveFolderPickCopiesSavesAndCancelClearsIt() throws Exception {
        SettingsActivity activity = settings();
        // Only the .sav file is expected to be copied to the picked folder; notes.txt stays
        // behind.
        write(new File(dir("save"), "game.sav"), "progress");
        write(new File(dir("save"), "notes.txt"), "not a save");
        File cloud = temp.newFolder("cloud");
        PreferenceFragmentCompat save = open(activity, "header_save");
        // "---" is shown while no save folder is set.
        assertEquals("---", summary(save, "save_folder"));

        save.findPreference("save_folder").performClick();
        pick(activity, treeUri(cloud));
        assertEquals("progress", new String(Files.readAllBytes(new File(cloud, "game.sav").toPath())));
        assertFalse(new File(cloud, "notes.txt").exists());
        // The tree URI string itself is stored, while the summary shows only the folder name.
        assertEquals(treeUri(cloud).toString(), prefs().getString("save_folder", ""));
        assertEquals("cloud", summary(save, "save_folder"));
        // Reopening the screen rebuilds the summary from the stored value.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("cloud", summary(open(activity, "header_save"), "save_folder"));

        // The reopened screen replaced the fragment held in save, so the current one is fetched
        // again before clicking.
        save = screen(activity);
        save.findPreference("save_folder").performClick();
        cancelPick(activity);
        // A cancel stores "null", which the reopened screen shows as "---", the same as an unset
        // folder.
        assertEquals("null", prefs().getString("save_folder", ""));
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("---", summary(open(activity, "header_save"), "save_folder"));
    }

    /**
     * Opens an EditText preference dialog, types the text and confirms with the positive button.
     * Idling after each step lets the dialog appear and then lets the value be saved.
     */
    private static void typeInto(PreferenceFragmentCompat screen, String key, String text) {
        screen.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retroAchievementsAccountAndTestLogin() throws Exception {
        SettingsActivity activity = settings();
        PreferenceFragmentCompat ra = open(activity, "header_retroachievements");
        typeInto(ra, "retroachievements_username", "sega");
        assertEquals("sega", prefs().getString("retroachievements_username", ""));
        assertEquals("sega", summary(ra, "retroachievements_username"));
        typeInto(ra, "retroachievements_password", "wrong");
        ra.findPreference("retroachievements_password").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The password field is checked by reopening its dialog. Its input type should combine the
        // text class with the password variation.
        EditText password = ShadowDialog.getLatestDialog().findViewById(android.R.id.edit);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        ShadowDialog.getLatestDialog().dismiss();

        // A local server that accepts only the sega/genesis pair; the property is set to its URL
        // before any test login.
        RetroAchievementsServer server = new RetroAchievementsServer(0, Collections.singletonMap("sega", "genesis"));
        System.setProperty("retroachievements.server", server.url());
        ra.findPreference("retroachievements_test_login").performClick();
        // A wrong password gives the invalid-combination toast. After the right one is typed,
        // login succeeds; after the server closes, the connection error appears.
        waitFor(() -> "Cannot login! Error: Invalid User/Password combination. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        typeInto(ra, "retroachievements_password", "genesis");
        ra.findPreference("retroachievements_test_login").performClick();
        waitFor(() -> "Logged in successfully!".equals(ShadowToast.getTextOfLatestToast()));
        server.close();
        ra.findPreference("retroachievements_test_login").performClick();
        waitFor(() -> "Cannot connect to Retroachievements server".equals(ShadowToast.getTextOfLatestToast()));
        // Cleared because system properties are shared by everything running in the same JVM.
        System.clearProperty("retroachievements.server");

        // The website item should start an ACTION_VIEW intent for the RetroAchievements site.
        ra.findPreference("retroachievements_website").performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://www.retroachievements.org"), browser.getData());
    }
}
