/*
 * Edits settings that apply to one ROM, identified by a hash passed in the launching intent, and
 * saves them in PerROMSettingsDB. onCreate copies the intent extras into static fields and derives
 * the skins, temp and images folders from the base path. Only after that does it show
 * SettingsFragment, which reads those statics while building its screen. The fragment loads each
 * stored value into its preference when it is created. Later edits are written back through a
 * shared-preference listener that is active only while the fragment is resumed. Patch and
 * background-image entries instead use the system document picker, and onActivityResult copies the
 * picked file and stores its path.
 */
package it.valrador.pizzaboyscpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.common.base.Joiner;

import it.valrador.pizzaboyscpro.db.PerROMSettingsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class PerROMSettingsActivity extends AppCompatActivity {
    private static final String TAG = "PizzaPerROMSettings";
    private static final int REQUEST_DOCUMENT_PATCH = 1;
    private static final int REQUEST_SKIN_LANDSCAPE = 2;
    private static final int REQUEST_SKIN_PORTRAIT = 3;
    /**
     * Static so that the static nested fragment can read these values. Every onCreate overwrites
     * them, so the most recently created instance determines what a fragment reads.
     */
    private static String basePath;
    private static String skinsPath;
    private static String tempPath;
    private static String imagesPath;
    private static int romHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Without the extra, the hash is 0. The folder paths are plain string concatenation.
        // Example: a BASE_PATH of "/x" gives "/x/skins/", "/x/temp/" and "/x/images/".
        romHash = getIntent().getIntExtra("ROM_HASH", 0);
        basePath = getIntent().getStringExtra("BASE_PATH");
        skinsPath = basePath + "/skins/";
        tempPath = basePath + "/temp/";
        imagesPath = basePath + "/images/";
        // The fragment is committed after the statics above are assigned, because its
        // onCreatePreferences reads romHash and skinsPath.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The action bar's up arrow behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        PerROMSettingsDB perROMSettingsDB;
        /**
         * A copy of the activity's static romHash, taken in onCreatePreferences. Every database
         * read and write in the fragment uses it.
         */
        int romHash;

        /**
         * Appends a "Default" label with the value "default", so a stored "default" matches an
         * entry. Preferences are inflated again on every onCreatePreferences, so each call adds
         * the pair once to the freshly inflated XML entries.
         */
        private static void addDefault(ListPreference listPreference) {
            List<CharSequence> entries = new ArrayList<>(Arrays.asList(listPreference.getEntries()));
            entries.add("Default");
            listPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));
            List<CharSequence> entriesCode = new ArrayList<>(Arrays.asList(listPreference.getEntryValues()));
            entriesCode.add("default");
            listPreference.setEntryValues(entriesCode.toArray(new CharSequence[entriesCode.size()]));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            File patchFile;
            // Runs after a document picker launched by this fragment returns. A cancel resets the
            // setting: the patch is stored as an empty string with the summary "null", and a
            // background is stored as "default" with the summary "default". On success, the picked
            // document is copied into a folder, its absolute path is stored, and the summary shows
            // the file name.
            switch (requestCode) {
                case REQUEST_DOCUMENT_PATCH:
                    if (resultCode != RESULT_OK) {
                        Log.w(TAG, "IPS/UPS patch canceled");
                        perROMSettingsDB.update(romHash, "IPS_UPS_PATCH", "");
                        findPreference("ips_ups_patch").setSummary("null");
                    } else {
                        // Patches are copied into the temp folder. The File returned here supplies
                        // both the stored path and the summary.
                        patchFile = Common.copyFileUriToDir(getActivity(), intent.getData(), tempPath);
                        perROMSettingsDB.update(romHash, "IPS_UPS_PATCH", patchFile.getAbsolutePath());
                        findPreference("ips_ups_patch").setSummary(patchFile.getName());
                    }
                    break;
                case REQUEST_SKIN_LANDSCAPE:
                    if (resultCode != RESULT_OK) {
                        Log.w(TAG, "BG landscape canceled");
                        perROMSettingsDB.update(romHash, "PER_ROM_BG_LANDSCAPE", "default");
                        findPreference("per_rom_bg_landscape").setSummary("default");
                    } else {
                        // Background images go into the images folder, through a different Common
                        // helper than the one patches use.
                        File imageFile = Common.copyFileUriToDirAndClean(getActivity(), intent.getData(), imagesPath);
                        perROMSettingsDB.update(romHash, "PER_ROM_BG_LANDSCAPE", imageFile.getAbsolutePath());
                        findPreference("per_rom_bg_landscape").setSummary(imageFile.getName());
                    }
                    break;
                case REQUEST_SKIN_PORTRAIT:
                    if (resultCode != RESULT_OK) {
                        Log.w(TAG, "BG portratir canceled");
                        perROMSettingsDB.update(romHash, "PER_ROM_BG_PORTRAIT", "default");
                        findPreference("per_rom_bg_portrait").setSummary("default");
                    } else {
                        File imageFile = Common.copyFileUriToDirAndClean(getActivity(), intent.getData(), imagesPath);
                        perROMSettingsDB.update(romHash, "PER_ROM_BG_PORTRAIT", imageFile.getAbsolutePath());
                        findPreference("per_rom_bg_portrait").setSummary(imageFile.getName());
                    }
                    break;
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loads the XML screen and then fills each preference from the database, using a
            // fallback when nothing is stored. The whole block sits inside one
            // NullPointerException catch. If a key is missing from the XML, every step after it is
            // skipped and only a log entry records it.
            setPreferencesFromResource(R.xml.pref_per_rom, rootKey);
            PerROMSettingsActivity context = (PerROMSettingsActivity) getActivity();
            romHash = PerROMSettingsActivity.romHash;
            perROMSettingsDB = new PerROMSettingsDB(context);
            String defaultCombo = "A,B";
            // Read before the try block. With no stored value, the fallback "A,B" becomes the
            // selection set {"A","B"}.
            String comboButton = perROMSettingsDB.getROMSetting(romHash, "COMBO_BUTTON", defaultCombo);
            try {
                ListPreference regionSettings = findPreference("console_region");
                addDefault(regionSettings);
                regionSettings.setValue(perROMSettingsDB.getROMSetting(romHash, "CONSOLE_REGION", "default"));
                MultiSelectListPreference comboButtonPreferences = findPreference("combo_button");
                // A stored empty string splits to [""], which gives a set holding one empty string
                // rather than an empty set.
                comboButtonPreferences.setValues(new HashSet<>(Arrays.asList(comboButton.split(","))));
                CheckBoxPreference comboToggle = findPreference("combo_button_toggle");
                // Stored as the strings "Toggle" or "Normal". The box is checked only for
                // "Toggle".
                comboToggle.setChecked(perROMSettingsDB.getROMSetting(romHash, "COMBO_BUTTON_TOGGLE", "Normal").equals("Toggle"));
                ListPreference storageTypePreference = findPreference("storage_type");
                storageTypePreference.setValue(perROMSettingsDB.getROMSetting(romHash, "STORAGE_TYPE", "Auto"));
                ListPreference storageSizePreference = findPreference("storage_size");
                storageSizePreference.setValue(perROMSettingsDB.getROMSetting(romHash, "STORAGE_SIZE", "Auto"));

                ListPreference analogStickPref = findPreference("analog_stick");
                analogStickPref.setValue(perROMSettingsDB.getROMSetting(romHash, "ANALOG_STICK", "Default"));

                ListPreference dpadDisableDiagonals = findPreference("per_rom_dpad_disable_diagonals");
                dpadDisableDiagonals.setValue(perROMSettingsDB.getROMSetting(romHash, "DPAD_DISABLE_DIAGONALS", "Default"));

                Preference ipsUpsPatchPreference = findPreference("ips_ups_patch");
                try {
                    // With nothing stored, the value is null, and new File(null) throws a
                    // NullPointerException. The catch then shows "null". A stored empty string
                    // instead gives an empty file name and an empty summary.
                    ipsUpsPatchPreference.setSummary(new File(perROMSettingsDB.getROMSetting(romHash, "IPS_UPS_PATCH", null)).getName());
                } catch (Exception e) {
                    ipsUpsPatchPreference.setSummary("null");
                }
                ipsUpsPatchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        // Launched from the fragment, so the result comes back to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_DOCUMENT_PATCH);
                        return true;
                    }
                });

                ListPreference preferredButtons = findPreference("per_rom_buttons_style");
                addDefault(preferredButtons);
                preferredButtons.setValue((perROMSettingsDB.getROMSetting(romHash, "PER_ROM_BUTTONS_STYLE", "default")));


                ListPreference preferredScheme = findPreference("per_rom_bg_color");
                addDefault(preferredScheme);
                preferredScheme.setValue((perROMSettingsDB.getROMSetting(romHash, "PER_ROM_BG_COLOR", "default")));

                // Entries are "none" plus the name of each subdirectory of the skins folder, and
                // each name is used as both label and value. If the folder is missing, listFiles
                // returns null and only "none" is offered.
                ListPreference preferredSkin = findPreference("per_rom_full_skin");
                File skinsFolder = new File(skinsPath);
                File[] flist = skinsFolder.listFiles();
                List<CharSequence> entries = new ArrayList<CharSequence>();
                entries.add("none");
                if (flist != null) {
                    for (File file : flist) {
                        if (file.isDirectory()) {
                            entries.add(file.getName());
                        }
                    }

                }
                preferredSkin.setEntries(entries.toArray(new CharSequence[entries.size()]));
                preferredSkin.setEntryValues(entries.toArray(new CharSequence[entries.size()]));
                preferredSkin.setValue((perROMSettingsDB.getROMSetting(romHash, "PER_ROM_FULL_SKIN", "default")));

                Preference perRomBgPortrait = findPreference("per_rom_bg_portrait");
                try {
                    // A null read means no setting is stored, so the summary falls back to
                    // "default". Otherwise the summary shows the stored file's name.
                    String defaultVal = perROMSettingsDB.getROMSetting(romHash, "PER_ROM_BG_PORTRAIT", null);
                    if (defaultVal == null) {
                        perRomBgPortrait.setSummary("default");
                    } else {
                        perRomBgPortrait.setSummary(new File(defaultVal).getName());
                    }
                } catch (Exception e) {
                    perRomBgPortrait.setSummary("default");
                }
                perRomBgPortrait.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_SKIN_PORTRAIT);
                        return true;
                    }
                });

                Preference perRomBgLandscape = findPreference("per_rom_bg_landscape");
                try {
                    String defaultVal = perROMSettingsDB.getROMSetting(romHash, "PER_ROM_BG_LANDSCAPE", null);
                    if (defaultVal == null) {
                        perRomBgLandscape.setSummary("default");
                    } else {
                        perRomBgLandscape.setSummary(new File(defaultVal).getName());
                    }
                } catch (Exception e) {
                    perRomBgLandscape.setSummary("default");
                }
                perRomBgLandscape.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_SKIN_LANDSCAPE);
                        return true;
                    }
                });

                ListPreference lowPrecisionBiosPref = findPreference("low_precision_bios");
                lowPrecisionBiosPref.setValue((perROMSettingsDB.getROMSetting(romHash, "LOW_PRECISION_BIOS", "Auto")));

            } catch (NullPointerException exception) {
                Log.e(TAG, "Error setting ROM settings", exception);
            }
        }

        /**
         * Unregistering here means edits made while the fragment is paused are not written to the
         * database. Results from the document picker are saved directly in onActivityResult and do
         * not go through this listener.
         */
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "console_region":
                    ListPreference regionPref = findPreference(key);
                    perROMSettingsDB.update(romHash, "CONSOLE_REGION", regionPref.getValue());
                    break;
                case "rumble":
                    ListPreference rumblePref = findPreference(key);
                    perROMSettingsDB.update(romHash, "RUMBLE", rumblePref.getValue());
                    break;
                case "rtc":
                    ListPreference rtcPref = findPreference(key);
                    perROMSettingsDB.update(romHash, "RTC", rtcPref.getValue());
                    break;
                case "storage_type":
                    ListPreference storageTypePref = findPreference(key);
                    perROMSettingsDB.update(romHash, "STORAGE_TYPE", storageTypePref.getValue());
                    break;
                case "storage_size":
                    ListPreference storageSizePref = findPreference(key);
                    perROMSettingsDB.update(romHash, "STORAGE_SIZE", storageSizePref.getValue());
                    break;
                case "combo_button":
                    MultiSelectListPreference comboButtonPref = findPreference(key);
                    try {
                        // Joins the selected values with commas. Example: {"A","B"} is stored as
                        // "A,B", in the set's iteration order. If the join throws a
                        // NullPointerException, it is logged and nothing is stored.
                        perROMSettingsDB.update(romHash, "COMBO_BUTTON", Joiner.on(",").join(comboButtonPref.getValues()));
                    } catch (NullPointerException e) {
                        Log.i(TAG, "No buttons selected");
                    }
                    break;
                case "combo_button_toggle":
                    CheckBoxPreference comboToggleButton = findPreference(key);
                    // Writes the same "Toggle" or "Normal" strings that onCreatePreferences checks
                    // when it restores the checkbox.
                    perROMSettingsDB.update(romHash, "COMBO_BUTTON_TOGGLE", comboToggleButton.isChecked() ? "Toggle" : "Normal");
                    break;
                case "analog_stick":
                    ListPreference analogStickPref = findPreference(key);
                    perROMSettingsDB.update(romHash, "ANALOG_STICK", analogStickPref.getValue());
                    break;
                case "per_rom_dpad_disable_diagonals":
                    ListPreference dpadDisableDiagonals = findPreference(key);
                    perROMSettingsDB.update(romHash, "DPAD_DISABLE_DIAGONALS", dpadDisableDiagonals.getValue());
                    break;
                case "per_rom_buttons_style":
                    ListPreference buttonsPref = findPreference(key);
                    perROMSettingsDB.update(romHash, "PER_ROM_BUTTONS_STYLE", buttonsPref.getValue());
                    break;
                case "per_rom_full_skin":
                    ListPreference skinPref = findPreference(key);
                    perROMSettingsDB.update(romHash, "PER_ROM_FULL_SKIN", skinPref.getValue());
                    break;
                case "per_rom_bg_color":
                    ListPreference schemePref = findPreference(key);
                    perROMSettingsDB.update(romHash, "PER_ROM_BG_COLOR", schemePref.getValue());
                    break;
                case "low_precision_bios":
                    ListPreference lowPrecisionBiosPref = findPreference(key);
                    perROMSettingsDB.update(romHash, "LOW_PRECISION_BIOS", lowPrecisionBiosPref.getValue());
                    break;
            }
        }
    }

}
