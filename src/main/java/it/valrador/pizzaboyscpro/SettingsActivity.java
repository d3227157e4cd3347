/*
 * Hosts the emulator's settings screens: an activity shows a root preference list, and nested
 * preference fragments each load one XML screen. onCreate reads the BASE_PATH extra and derives
 * static skins, temp, save and images folder paths, which the fragments read directly, so those
 * paths are only valid once an activity instance has been created. Fragments that pick files
 * launch a system document picker with startActivityForResult and a request code. Their
 * onActivityResult copies or unzips the chosen content into those folders, stores the result in
 * SharedPreferences and refreshes the preference summary.
 */
package it.valrador.pizzaboyscpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import it.valrador.pizzaboyscpro.retroachievements.RALogin;
import it.valrador.pizzaboyscpro.retroachievements.RetroAchievementsAPI;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * The activity is a container: it fills R.id.settings with the root header fragment and handles
 * the Up arrow. All per-screen logic lives in the static nested fragments.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "PizzaSettingsActivity";
    /**
     * Each picker gets its own request code so that onActivityResult can tell which picker
     * returned. A result is delivered to the fragment that called startActivityForResult, and each
     * fragment checks only the codes it launches itself.
     */
    private static final int REQUEST_DOCUMENT_BIOS = 1;
    private static final int REQUEST_DOCUMENT_IMPORT_FULL_SKIN_ZIP = 2;
    private static final int REQUEST_DOCUMENT_TREE_IMPORT_FULL_SKIN_FOLDER = 3;
    private static final int REQUEST_DOCUMENT_BACKGROUND_LANDSCAPE = 4;
    private static final int REQUEST_DOCUMENT_BACKGROUND_PORTRAIT = 5;
    private static final int REQUEST_DOCUMENT_SAVE_DUMMY_TEMPLATE = 6;
    private static final int REQUEST_DOCUMENT_TREE_SAVE_DIR = 7;
    /**
     * Static so the static nested fragments can reach it without an activity reference. It stays
     * null until onCreate runs. If the BASE_PATH extra is absent, string concatenation turns the
     * derived paths into "null/skins/" and so on.
     */
    private static String basePath;

    /**
     * Ends with a separator, and callers append "/" + name. For example, base "/x" and skin "neon"
     * give "/x/skins//neon", which java.io.File normalises to "/x/skins/neon".
     */
    private static String skinsPath;
    private static String tempPath;
    private static String savePath;
    private static String imagesPath;

    /**
     * Returns false for every generic motion event, such as joystick or mouse input, so this
     * activity never reports one as handled.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate Settings Activity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // The four folders are always derived from the same base. For example, BASE_PATH
        // "/data/pz" gives "/data/pz/skins/", "/data/pz/temp/", "/data/pz/save/" and
        // "/data/pz/images/".
        basePath = getIntent().getStringExtra("BASE_PATH");
        skinsPath =  basePath + "/skins/";
        tempPath= basePath + "/temp/";
        savePath = basePath + "/save/";
        imagesPath=basePath + "/images/";


        // replace() rather than add(), so the container holds only the root header screen when the
        // activity is created.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new HeaderPreferenceFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Log.i(TAG, "onCreate Settings Activity done");
    }

    /**
     * Set the handler for back button (Up only)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar Up arrow is mapped to a back press, so it leaves the current screen like
        // the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Implementation of main root menu fragment
     */
    public static class HeaderPreferenceFragment extends PreferenceFragmentCompat {
        private static final String TAG = "HeaderPreferenceFragment";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_headers, rootKey);
            // Without this call, the fragment would not receive onOptionsItemSelected for the
            // action-bar items.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from a fragment starts a new SettingsActivity, which loads the root header
                // screen fresh, instead of popping the back stack.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Implementation fragment
     */
    public static class GeneralPreferenceFragment extends PreferenceFragmentCompat  {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only REQUEST_DOCUMENT_BIOS is handled here. Any other request code falls through the
            // switch and changes nothing.
            switch (requestCode) {
                case REQUEST_DOCUMENT_BIOS:
                    if (resultCode == Activity.RESULT_OK) {
                        Uri documentUri = data.getData();
                        // The display name decides between the unzip and copy paths. If no name
                        // can be read, a toast is shown and the stored "bios_file" is left
                        // unchanged.
                        String fileName = Common.getFilenameFromUri(getActivity(), documentUri);
                        if (fileName == null) {
                            Toast.makeText(getActivity(), "Error getting file name", Toast.LENGTH_LONG).show();
                            break;
                        }

                        File tempFile;
                        // A suffix test on the name, and case-sensitive. "bios.zip" is unzipped
                        // into tempPath, while "BIOS.ZIP" or "bios.bin" are copied as they are.
                        if (fileName.endsWith("zip")) {
                            tempFile = Common.unzipUriSingleFileToDir(getActivity(), documentUri, tempPath);
                        } else {
                            tempFile = Common.copyFileUriToDirAndClean(getActivity(), documentUri, tempPath);
                        }

                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        // The absolute path is persisted so it can be read later, while the
                        // summary shows only the short file name.
                        editor.putString("bios_file", tempFile.getAbsolutePath());
                        editor.apply();
                        findPreference("bios_file").setSummary(tempFile.getName());
                    } else {
                        // Cancelling the picker does not keep the previous BIOS. It overwrites
                        // "bios_file" with the literal text "null", which is also the default read
                        // in onCreatePreferences.
                        Log.w(TAG, "BIOS import canceled");
                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        editor.putString("bios_file", "null");
                        editor.apply();
                        findPreference("bios_file").setSummary("null");
                    }
                    break;
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.pref_general, rootKey);

            Preference preference = findPreference("bios_file");
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // On first display the summary shows the whole stored path, or "null" if none is set.
            // After a fresh pick it shows just the file name.
            String summary = prefs.getString("bios_file", "null");
            preference.setSummary(summary);
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    startActivityForResult(intent, REQUEST_DOCUMENT_BIOS);
                    return true;
                }
            });

            Preference permissionsPreference = findPreference("permissions");
            permissionsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package:<this app>" URI points ACTION_APPLICATION_DETAILS_SETTINGS at
                    // this app's own details page, where the user can grant permissions.
                    Uri uri = Uri.fromParts("package", GeneralPreferenceFragment.this.getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Implementation fragment
     */
    public static class InterfacePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            String interfacePref;

            // Ignores results from any picker other than the two background pickers.
            if ((requestCode != REQUEST_DOCUMENT_BACKGROUND_LANDSCAPE) && (requestCode != REQUEST_DOCUMENT_BACKGROUND_PORTRAIT))
                return;

            // The request code alone selects the preference key. Landscape goes to
            // "custom_skin_landscape", and any other accepted code goes to "custom_skin_portrait".
            if (requestCode == REQUEST_DOCUMENT_BACKGROUND_LANDSCAPE)
                interfacePref = "custom_skin_landscape";
            else
                interfacePref = "custom_skin_portrait";

            if (resultCode == Activity.RESULT_OK) {
                Uri documentUri = data.getData();
                // Images go to imagesPath, not tempPath, and the absolute path of the copied file
                // is what gets stored.
                File tempFile = Common.copyFileUriToDirAndClean(getActivity(), documentUri, imagesPath);
                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                editor.putString(interfacePref, tempFile.getAbsolutePath());
                editor.apply();
                findPreference(interfacePref).setSummary(tempFile.getName());
            } else {
                // As with the BIOS, a cancelled pick clears the setting to the literal text "null"
                // instead of keeping the old image.
                Log.w(TAG, interfacePref + " set canceled");
                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                editor.putString(interfacePref, "null");
                editor.apply();
                findPreference(interfacePref).setSummary("null");
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.pref_interface, rootKey);
            setHasOptionsMenu(true);

            Preference preference =null;
            SharedPreferences prefs;
            String summary;

            // Portrait background
            preference = findPreference("custom_skin_portrait");
            prefs = getPreferenceManager().getSharedPreferences();
            summary = prefs.getString("custom_skin_portrait", "null");
            // The summary starts as the full stored path, or "null" when unset.
            preference.setSummary(summary);

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_DOCUMENT_BACKGROUND_PORTRAIT);
                    return true;
                }
            });

            // Landscape background
            preference = findPreference("custom_skin_landscape");
            prefs = getPreferenceManager().getSharedPreferences();
            summary = prefs.getString("custom_skin_landscape", "null");
            preference.setSummary(summary);

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_DOCUMENT_BACKGROUND_LANDSCAPE);
                    return true;
                }
            });


            // Full Skins
            ListPreference skinPreference = findPreference("custom_full_skin");
            // Returns quietly if this screen's XML has no "custom_full_skin" entry. The background
            // handlers above are already set up by then.
            if (skinPreference == null) return;

            File[] skinsFolders = new File(skinsPath).listFiles();
            List<String> skinsList = new ArrayList<String>();
            skinsList.add("none");
            // listFiles returns null if the folder is missing or unreadable, and then only "none"
            // is offered. Plain files are skipped. For example, folders "neon" and "retro" plus a
            // file "a.zip" give ["none", "neon", "retro"], in whatever order listFiles returns
            // them.
            if (skinsFolders != null) {
                for (int i = 0; i < skinsFolders.length; i++) {
                    if (skinsFolders[i].isDirectory())
                        skinsList.add(skinsFolders[i].getName());
                }
            }

            skinPreference.setEntries(skinsList.toArray(new CharSequence[skinsList.size()]) );
            skinPreference.setEntryValues(skinsList.toArray(new CharSequence[skinsList.size()]) );
            // A default value only takes effect when no value has been stored for the key yet.
            skinPreference.setDefaultValue("none");
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Implementation fragment
     */
    public static class JoypadPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.pref_joypad, rootKey);
            setHasOptionsMenu(true);

            Preference resetPreference = findPreference("reset");
            // Reset calls resetToDefault on each of twenty key-binding preferences, looked up by
            // key. findPreference must return a JoypadSetKeyDialogPreference for every key listed.
            resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    JoypadSetKeyDialogPreference keyPreference;

                    keyPreference = findPreference("button_up"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_down"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_left"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_right"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_a"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_b"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_c"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_combo_key"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_mode"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_start"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_menu"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_speed_up"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_speed_down"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_turbo_a"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_turbo_b"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_x"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_y"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_z"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_quick_save"); keyPreference.resetToDefault();
                    keyPreference = findPreference("button_quick_load"); keyPreference.resetToDefault();
                    return true;
                }
            });
        }

        /**
         * PreferenceFragmentCompat only knows how to show dialogs for its built-in dialog
         * preferences, so JoypadSetKeyDialogPreference is sent to JoypadSetKeyDialogFragment here,
         * identified by its key. Every other preference type goes to the default handling.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof JoypadSetKeyDialogPreference) {
                DialogFragment dialogFragment = JoypadSetKeyDialogFragment.newInstance(preference.getKey());
                // The target fragment lets the dialog call back into this fragment, which owns the
                // preferences it edits.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "taggiasca");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Implementation fragment
     */
    public static class VideoPreferenceFragment extends PreferenceFragmentCompat {
        private static final String TAG = "VideoPreferenceFragment";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_video, rootKey);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Implementation fragment
     */
    public static class FullSkinPreferenceFragment extends PreferenceFragmentCompat {

        private static final String TAG = "FullSkinPrefFragment";

        /**
         * Called at creation and after every import or removal, so the list matches the folders on
         * disk without reopening the screen.
         */
        private void buildFullSkinList() {
            ListPreference skinPreference = findPreference("custom_full_skin");
            if (skinPreference == null) return;

            // listFiles returns null when the skins folder is missing, and that case leaves "none"
            // as the only choice.
            File[] skinsFolders = new File(skinsPath).listFiles();
            List<String> skinsList = new ArrayList<String>();
            skinsList.add("none");
            if (skinsFolders != null) {
                for (int i = 0; i < skinsFolders.length; i++) {
                    if (skinsFolders[i].isDirectory())
                        skinsList.add(skinsFolders[i].getName());
                }
            }

            skinPreference.setEntries(skinsList.toArray(new CharSequence[skinsList.size()]) );
            skinPreference.setEntryValues(skinsList.toArray(new CharSequence[skinsList.size()]) );
            skinPreference.setDefaultValue("none");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // The skin folder is named after the zip without its extension. For example,
                // "cool.skin.zip" is unpacked into skinsPath + "/cool.skin".
                case REQUEST_DOCUMENT_IMPORT_FULL_SKIN_ZIP: {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri documentUri = data.getData();
                        // fromSingleUri is used here only to read the document's display name,
                        // which becomes the folder name.
                        final DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), documentUri);
                        Log.i(TAG, "Importing skin from zip file " + documentFile.getName());
                        Common.unzipUriToDir(getActivity(), documentUri, skinsPath + "/" + FilenameUtils.removeExtension(documentFile.getName()));
                        buildFullSkinList();
                    } else {
                        Log.w(TAG, "Import save folder canceled");
                    }
                    break;
                }
                case REQUEST_DOCUMENT_TREE_IMPORT_FULL_SKIN_FOLDER: {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri documentUri = data.getData();
                        // A tree URI is needed for a folder pick, and the tree's display name
                        // becomes the name of the copied skin folder.
                        final DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), documentUri);
                        Log.i(TAG, "Importing full skin folder " + documentUri);
                        Common.copyUriToDir(getActivity(), documentUri, skinsPath + "/" + documentFile.getName());
                        buildFullSkinList();
                    } else {
                        Log.w(TAG, "Import full skin folder canceled");
                    }
                    break;
                }
                // Writes the raw R.raw.skin resource into the document the user just created.
                // Try-with-resources closes both streams, and any failure is only logged, with no
                // message to the user.
                case REQUEST_DOCUMENT_SAVE_DUMMY_TEMPLATE: {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri documentUri = data.getData();
                        try (InputStream is = getResources().openRawResource(R.raw.skin);
                             OutputStream os = getActivity().getContentResolver().openOutputStream(documentUri)) {
                            IOUtils.copy(is, os);
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot dump dummy skin");
                        }
                    } else {
                        Log.w(TAG, "Import full skin folder canceled");
                    }
                    break;
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_full_skin, rootKey);
            setHasOptionsMenu(true);

            // Each of the three import or export entries only launches a picker. The work happens
            // in onActivityResult under the matching request code.
            findPreference("full_skin_import_from_zip").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    // Filtering on "application/zip" shows only zip documents in the picker.
                    intent.setType("application/zip");
                    startActivityForResult(intent, REQUEST_DOCUMENT_IMPORT_FULL_SKIN_ZIP);
                    return true;
                }
            });
            findPreference("full_skin_import_from_folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    // ACTION_OPEN_DOCUMENT_TREE returns a folder, not a file, so no MIME type is
                    // set.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, REQUEST_DOCUMENT_TREE_IMPORT_FULL_SKIN_FOLDER);
                    return true;
                }
            });
            findPreference("full_skin_save_dummy_template").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.setType("application/zip");
                    // CATEGORY_OPENABLE asks for a document that can be opened as a stream, which
                    // openOutputStream in the result handler relies on. EXTRA_TITLE only suggests
                    // the file name, and the user may change it.
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_TITLE, "dummy_template.zip");
                    startActivityForResult(intent, REQUEST_DOCUMENT_SAVE_DUMMY_TEMPLATE);
                    return true;
                }
            });
            findPreference("full_skin_remove").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // If the skins folder is missing, listFiles returns null and the loop
                        // throws. The outer catch then only logs it, so no dialog appears.
                        File[] skinsFolders = new File(skinsPath).listFiles();
                        List<String> skinsList = new ArrayList<>();
                        for (int i = 0; i < skinsFolders.length; i++) {
                            if (skinsFolders[i].isDirectory())
                                skinsList.add(skinsFolders[i].getName());
                        }
                        // A bare ListView inside an AlertDialog. Tapping a row deletes that skin,
                        // and the dialog has no confirm step or buttons.
                        ListView listView = new ListView(getActivity());
                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, skinsList);
                        listView.setAdapter(adapter);
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setView(listView);

                        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                String itemValue = (String) parent.getItemAtPosition(position);

                                // The folder to delete comes from the tapped row's text, which is
                                // the folder name collected above.
                                File fileToRemove = new File(skinsPath + "/" + itemValue);
                                try {
                                    // Deletes the folder and everything inside it. A failure is
                                    // reported by toast and logged, and the dialog still closes.
                                    FileUtils.deleteDirectory(fileToRemove);
                                    Toast.makeText(getActivity(), "Full skin removed", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Cannot remove full skin", Toast.LENGTH_SHORT).show();
                                    Log.e(TAG, "Cannot remove full skin", e);
                                }

                                dialog.dismiss();
                                // The list is rebuilt after the dialog closes, so the deleted skin
                                // disappears from the chooser.
                                buildFullSkinList();
                            }
                        };
                        listView.setOnItemClickListener(itemClickListener);
                        dialog.show();
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot remove full skin", e);
                    }
                    return true;

                }
            });
            buildFullSkinList();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Implementation fragment
     */
    public static class SavePreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onActivityResult(final int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case REQUEST_DOCUMENT_TREE_SAVE_DIR: {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri selectedUri = data.getData();
                        int takeFlags = data.getFlags();
                        // Only the read and write grant bits from the result intent are kept,
                        // because takePersistableUriPermission accepts only those flags.
                        takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Persisting the grant keeps access to the tree after the app restarts.
                        // The stored URI string is only usable if this succeeds.
                        requireActivity().getContentResolver().takePersistableUriPermission(selectedUri, takeFlags);

                        final DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), selectedUri);
                        // If copying the existing saves fails, a toast is shown and "save_folder"
                        // keeps its previous value.
                        if (Common.copyDirToTreeUri(getActivity(), savePath, documentFile.getUri(), ".sav") == false) {
                            Toast.makeText(getActivity(), "Error moving save files!", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        // The full tree URI string is persisted for later access, and the summary
                        // shows only the folder's display name.
                        editor.putString("save_folder", selectedUri.toString());
                        editor.apply();
                        findPreference("save_folder").setSummary(documentFile.getName());

                    } else {
                        // A cancelled pick resets "save_folder" to the literal text "null".
                        Log.w(TAG, "Set base folder canceled");
                        SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        editor.putString("save_folder", "null");
                        editor.apply();
                        findPreference("save_folder").setSummary("null");
                    }
                    break;
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_save, rootKey);

            Preference preference =findPreference("save_folder");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                        @Override
                                                        public boolean onPreferenceClick(Preference preference) {
                                                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                            startActivityForResult(intent, REQUEST_DOCUMENT_TREE_SAVE_DIR);
                                                            return true;
                                                        }
                                                    }
            );

            // Uri.parse("null") gives a relative URI whose path is "null". The unset sentinel
            // therefore matches the check below, and the summary shows "---".
            String rootPath=getPreferenceManager().getSharedPreferences().getString("save_folder", "null");
            Uri selectedUri = Uri.parse(rootPath);
            try {
                if ((selectedUri == null) || (selectedUri.getPath().equals("null")))
                    preference.setSummary("---");
                else {
                    // Any exception while resolving the stored tree is logged, and the summary is
                    // left as the XML default.
                    DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), selectedUri);
                    preference.setSummary(documentFile.getName());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error pasticcing with save_folder", e);
            }

        }


        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Implementation fragment
     */
    public static class SpeedRatesFragment extends PreferenceFragmentCompat {
        private static final String TAG = "SpeedRatesFragment";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_speed_rates, rootKey);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Implementation fragment
     */
    public static class RetroachievementsPreferenceFragment extends PreferenceFragmentCompat  {
        private static final String TAG = "RetroachievementsPreferenceFragment";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_retroachievements, rootKey);

            setHasOptionsMenu(true);

            String username = getPreferenceManager().getSharedPreferences().getString("retroachievements_username", "");
            EditTextPreference preference = findPreference("retroachievements_username");
            preference.setText(username);
            // The username summary shows the current value at creation, and the change listener
            // keeps it current after edits.
            preference.setSummary(username);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary((String) newValue);
                    // Returning true accepts the edit, so the new value is persisted.
                    return true;
                }
            });
            String password = getPreferenceManager().getSharedPreferences().getString("retroachievements_password", "");
            EditTextPreference preferencepwd = findPreference("retroachievements_password");
            // The password is loaded into the field but never set as a summary, so it does not
            // show on the settings list.
            preferencepwd.setText(password);
            preferencepwd.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public void onBindEditText(EditText editText) {
                            // Password input type masks the characters while typing in the edit
                            // dialog.
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                    });


            Preference testLoginPreference = findPreference("retroachievements_test_login");
            testLoginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Login is a network call, so it runs off the UI thread
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Credentials are read from preferences when the button is clicked, so
                            // a username just edited is used straight away.
                            RetroAchievementsAPI.init(getPreferenceManager().getSharedPreferences().getString("retroachievements_username", ""),
                                    getPreferenceManager().getSharedPreferences().getString("retroachievements_password", ""),
                                    false,
                                    "");
                            // Three outcomes: null is reported as a connection failure, Success
                            // false shows the server's Error text, and anything else is reported
                            // as a successful login. Messages go through Common.toastUIThread
                            // because this code runs on the worker thread.
                            RALogin res = RetroAchievementsAPI.login();
                            if (res == null)
                                Common.toastUIThread(getActivity(), "Cannot connect to Retroachievements server", Toast.LENGTH_LONG);
                            else if (res.Success == false)
                                Common.toastUIThread(getActivity(), "Cannot login! Error: " + res.Error, Toast.LENGTH_LONG);
                            else
                                Common.toastUIThread(getActivity(), "Logged in successfully!", Toast.LENGTH_LONG);
                        }});
                    // The click handler returns immediately, and the login result arrives later as
                    // a toast.
                    t.start();
                    return true;
                }
            });

            Preference websitePreference = findPreference("retroachievements_website");
            websitePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // ACTION_VIEW with a web URI lets the system open the service's site in a
                    // browser.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.retroachievements.org"));
                    startActivity(browserIntent);
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

}
