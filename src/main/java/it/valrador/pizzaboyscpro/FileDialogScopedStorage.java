/*
 * Lists rom and related files from folders granted through scoped storage in one searchable
 * dialog, and hands the file the user picks to the registered listeners as a local File.
 * showFileList reads the folder rows, LoadFilesTask runs loadFileList off the UI thread, and
 * showDialog binds the result. A tap runs OpenFileTask: plain files are copied into the temp
 * folder, while zip and 7z archives are scanned, opened at once when they hold one listable entry,
 * or shown as an entry list in the same dialog. The adapter field is swapped between the rom list
 * and archive entries, and every index-based lookup reads it.
 */
package it.valrador.pizzaboyscpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import it.valrador.pizzaboyscpro.db.BoxartDB;
import it.valrador.pizzaboyscpro.db.ScopedStorageDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * One Dialog is built per instance and reused by the rom list and both archive views; each create
 * method rewires its list view, item clicks and key listener.
 */
public class FileDialogScopedStorage {
    private static final String PARENT_DIR = "..";
    private final String TAG = getClass().getName();
    /**
     * boxartBaseDir and baseDirTemp are built by plain concatenation, so they name subfolders only
     * when baseDir ends with a separator; the extraction paths add their own "/" and work either
     * way.
     */
    private final String baseDir;
    private final String baseDirTemp;
    private final String boxartBaseDir;
    /**
     * Read only by openFromZip, where it redirects the chosen entry to a fixed file name.
     */
    private final Boolean biosMode;
    private List<String> listValidExt;
    /**
     * Rows of the main rom list, rebuilt whole by each loadFileList.
     */
    private List<RowWithIconItem> listRowWithIconItem;
    /**
     * Rows of the archive being browsed; both archive scans replace it, so the most recent scan
     * decides what the entry list holds.
     */
    private List<RowWithIconItem> listRowWithIconItemZip;
    private File currentPath;
    private final ListenerList<ListenerList.FileSelectedListener> fileListenerList = new ListenerList<ListenerList.FileSelectedListener>();
    private DialogInterface.OnCancelListener listenerCancel;
    private final Dialog dialog;
    private final Activity activity;
    /**
     * Shared by the rom list and the archive views; each scan or create method swaps it, and
     * clicks, extraction and refreshLastItemLongClick resolve indexes against whichever adapter is
     * current.
     */
    private ArrayAdapterWithIcon adapter;
    private int lastItemLongClick;
    private final Stack<String> zipStack;
    private final SharedPreferences sharedPreferences;
    SevenZFile sevenZFile;

    /**
     * Builds and wires the shared dialog but shows nothing and scans nothing; the list appears
     * only through showFileList, showDialog or handleUri. The listener registered here receives
     * every later selection.
     */
    public FileDialogScopedStorage(Activity activity, String baseDir, List<String> listValidExt, Boolean biosMode, ListenerList.FileSelectedListener listener, DialogInterface.OnCancelListener listenerCancel) {
        Log.i(TAG, "Opening Scoped Storage File Dialog");
        this.baseDir = baseDir;
        this.biosMode = biosMode;
        this.boxartBaseDir = baseDir + "boxart/";
        this.baseDirTemp = baseDir + "temp/";
        addFileListener(listener, listenerCancel);
        zipStack = new Stack<>();
        this.activity = activity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The caller's list is copied, so later changes to it don't alter matching here; a null
        // list stays null, and handleUri then skips its direct-selection branch.
        if (listValidExt != null)
            this.listValidExt = new ArrayList<>(listValidExt);


        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.searchable_list_view);
        final EditText et = dialog.findViewById(R.id.etFileDialog);
        // The typed text filters whatever adapter the dialog holds at that moment, rom list or
        // archive entries; before the first adapter exists, typing does nothing. Filtering shrinks
        // getCount(), and the click handlers check positions against it.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ListView lv = dialog.findViewById(R.id.lvFileDialog);
        lv.setFastScrollEnabled(true);

        // The same cancel listener is set again in createFileDialog, and it is what cancel() runs
        // from the zip view's back key.
        dialog.setOnCancelListener(listenerCancel);
    }


    /**
     * Only one cancel listener is kept, so each call replaces the previous one while file
     * listeners accumulate in the list.
     */
    private void addFileListener(ListenerList.FileSelectedListener listener, DialogInterface.OnCancelListener listenerCancel) {
        fileListenerList.add(listener);
        this.listenerCancel = listenerCancel;
    }


    /**
     * Rebuilds listRowWithIconItem, which createFileDialog reads, so it must finish before the main
     * list is shown, and returns whether the folders hold any rom file. It is synchronized, so two
     * scans on the same instance run one after the other, and each replaces the list.
     */
    private synchronized boolean loadFileList(List<ScopedStorageDB.RomFolder> romFolderList) {
        Log.i(TAG, "loadFileList");

        // Passed to Common.computeIcon for the rows that go through a boxart lookup.
        BoxartDB boxartDB = new BoxartDB(activity.getBaseContext());


        // A fresh list is assigned before scanning, so rows from an earlier scan never mix with
        // this one.
        listRowWithIconItem = new ArrayList<>();

        List<ScopedStorageDB.RomFile> romFileList = new ArrayList<>();


        ScopedStorageDB scopedStorageDB = new ScopedStorageDB(activity);

        // Each stored folder takes one of three paths: a tree that no longer exists is deleted
        // from the DB and adds no rows; a tree whose lastModified differs from the stored value is
        // rescanned by Common.refreshRomFolder before its rows are read; otherwise the cached rows
        // are read as they are. For example, a stored value of 1000 against a current 2000 forces
        // the rescan.
        for (ScopedStorageDB.RomFolder romFolder : romFolderList) {
            DocumentFile dir = DocumentFile.fromTreeUri(activity, Uri.parse(romFolder.uri));
            if (!dir.exists()) {
                Log.i(TAG, "Folder " + dir.getName() + " doesn't exist anymore. Remove it");
                scopedStorageDB.deleteRomFolder(romFolder.id);
            } else if (dir.lastModified() != romFolder.lastModified) {
                Log.i(TAG, "Folder " + dir.getName() + " changed! It needs a rescan");
                Common.refreshRomFolder(activity, romFolder);
                List<ScopedStorageDB.RomFile> romFileListFolder = scopedStorageDB.getRomFileList(romFolder.id);
                romFileList.addAll(romFileListFolder);
            } else {
                Log.i(TAG, "Folder not changed. Load roms from DB");
                List<ScopedStorageDB.RomFile> romFileListFolder = scopedStorageDB.getRomFileList(romFolder.id);
                romFileList.addAll(romFileListFolder);
            }

        }

        // Ordinamento in base a favourite
        Collections.sort(romFileList, new Comparator<ScopedStorageDB.RomFile>() {
            // Favourites come first, then names compare case-insensitively, so a favourite "Zelda"
            // precedes a plain "alpha", and "alpha" precedes "Beta" even though a plain compareTo
            // would put the uppercase "B" first.
            public int compare(ScopedStorageDB.RomFile o1, ScopedStorageDB.RomFile o2) {
                // Confronta i campi booleani
                if (o1.favourite == o2.favourite) {
                    return o1.name.toLowerCase().compareTo(o2.name.toLowerCase());
                }
                return o1.favourite ? -1 : 1;
            }
        });

        // Each default icon is decoded once per scan, and the same Bitmap is shared by every row
        // that uses it.
        Bitmap gbIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gb);
        Bitmap gbcIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gbc);
        Bitmap gbaIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gba);
        Bitmap zipIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.zip);
        Bitmap sevenZIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sevenzip);
        Bitmap pngIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.png);
        Bitmap jpgIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.jpg);
        Bitmap ipsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ips);
        Bitmap upsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ups);
        Bitmap chtIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cht);
        Bitmap mdIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.md);
        Bitmap smsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sms);
        Bitmap x32Icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.x32);
        Bitmap cdIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cd);
        Bitmap ggIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gg);


        String name;

        for (ScopedStorageDB.RomFile romFile : romFileList) {


            name = romFile.name.toLowerCase();


            Bitmap rowIcon;

            // Names are lowercased first, so "GAME.GBA" matches ".gba". The .md, .smd, .32x, .iso,
            // .bin, .sms, .gg, .zip and .7z rows go through Common.computeIcon with their default
            // icon as the last argument, while the .gb, .gbc, .gba, cheat, image and patch rows
            // get a fixed icon. A name with none of these endings is skipped and never listed.
            if (name.endsWith(".gb") || name.endsWith(".sgb") || name.endsWith(".sav"))
                rowIcon = gbIcon;
            else if (name.endsWith(".gbc")) rowIcon = gbcIcon;
            else if (name.endsWith(".md") || name.endsWith(".smd"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, mdIcon);
            else if (name.endsWith(".32x"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, x32Icon);
            else if (name.endsWith(".iso"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, cdIcon);
            else if (name.endsWith(".bin"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, mdIcon);
            else if (name.endsWith(".sms"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, smsIcon);
            else if (name.endsWith(".gg"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, ggIcon);

            else if (name.endsWith(".gba")) rowIcon = gbaIcon;
            else if (name.endsWith(".zip"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, zipIcon);
            else if (name.endsWith(".7z"))
                rowIcon = Common.computeIcon(romFile.crc32, boxartBaseDir, romFile.name, sharedPreferences, boxartDB, sevenZIcon);
            else if (name.endsWith(".cht")) rowIcon = chtIcon;
            else if (name.endsWith(".png")) rowIcon = pngIcon;
            else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) rowIcon = jpgIcon;
            else if (name.endsWith(".ips")) rowIcon = ipsIcon;
            else if (name.endsWith(".ups")) rowIcon = upsIcon;
            else continue;


            // The URI goes into the value slot and the display name into the description slot; the
            // click handler reads them back that way, and the long-press menu reads the CRC32 and
            // the icon from the same row.
            RowWithIconItem rowItem = new RowWithIconItem(rowIcon, romFile.name, "", romFile.uri, true, romFile.favourite, romFile.id, romFile.crc32);
            listRowWithIconItem.add(rowItem);

        }

        // The result counts DB rows rather than listed rows, so a set of rows that were all
        // skipped by the extension chain above still gives true.
        return !romFileList.isEmpty();
    }


    private void extractZip(String zipFile) {
        try {
            byte[] buffer = new byte[2048];

            InputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                OutputStream fos = null;
                File f = new File(baseDir + "/uncompressed/", ze.getName());
                if (!f.getCanonicalPath().startsWith(baseDir)) {
                    ze = zis.getNextEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    ze = zis.getNextEntry();
                    continue;
                }
                if (f.getParentFile() != null) {
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                }
                if (!f.exists()) {
                    f.createNewFile();
                }
                try {
                    fos = new FileOutputStream(f);
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ze = zis.getNextEntry();
            }
            zis.close();
            fis.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Used for files picked without unpacking: Common.copyFileUriToDirAndClean produces a local
     * copy under baseDirTemp, and that File, not the URI, reaches each listener before the dialog
     * closes. It runs on whatever thread calls it, here OpenFileTask's worker or the caller of
     * handleUri.
     */
    private void fireFileSelectedEvent(Uri uri) {

        Log.i(TAG, "Firing Selected Event on URI " + uri.toString());

        File file = Common.copyFileUriToDirAndClean(activity, uri, baseDirTemp);
        fileListenerList.fireEvent(new ListenerList.FireHandler<ListenerList.FileSelectedListener>() {
            public void fireEvent(ListenerList.FileSelectedListener listener) {
                listener.fileSelected(file);
            }
        });
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Used after an archive entry has been written under baseDir, so no copy is made; listeners
     * get the extracted file directly.
     */
    private void fireFileSelectedEvent(File romFile) {

        Log.i(TAG, "Firing Selected Event on file " + romFile.getAbsolutePath());

        fileListenerList.fireEvent(new ListenerList.FireHandler<ListenerList.FileSelectedListener>() {
            public void fireEvent(ListenerList.FileSelectedListener listener) {
                listener.fileSelected(romFile);
            }
        });
        if (dialog != null)
            dialog.dismiss();
    }

    private long getFileCRC32(String uri) {
        try {
            InputStream inputStream = activity.getContentResolver().openInputStream(Uri.parse(uri));

            CRC32 checksum = new CRC32();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                checksum.update(buffer, 0, bytesRead);
            }
            return checksum.getValue();
        } catch (Exception e) {
            Log.e(TAG, "Cannot calculate CRC32 of " + uri);
            return -1;
        }
    }

    /**
     * Lists the listable entries of a 7z archive into listRowWithIconItemZip and returns true only
     * when there are two or more, meaning the caller must show the entry list. With exactly one,
     * that entry is extracted and delivered at once and false is returned; with none, a toast
     * appears and false is returned, as it is on any IOException.
     */
    private boolean handleSevenZipShouldManageMultipleFiles(Uri uri) {

        int fileNumber = 0;

        try {

            BoxartDB boxartDB = new BoxartDB(activity.getBaseContext());


            listRowWithIconItemZip = new ArrayList<>();

            // SevenZFile needs a seekable channel rather than a plain stream, so the archive is
            // opened through a file descriptor whose FileInputStream supplies a FileChannel.
            ParcelFileDescriptor fileDescriptor = this.activity.getContentResolver().openFileDescriptor(uri, "r");

            FileInputStream fileInputStream = new FileInputStream(fileDescriptor.getFileDescriptor());

            SevenZFile sevenZFile = new SevenZFile(fileInputStream.getChannel());


            String name;


            Bitmap gbIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gb);
            Bitmap gbcIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gbc);
            Bitmap zipIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.zip);
            Bitmap sevenZipIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sevenzip);
            Bitmap pngIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.png);
            Bitmap jpgIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.jpg);
            Bitmap ipsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ips);
            Bitmap upsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ups);
            Bitmap mdIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.md);
            Bitmap smsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sms);
            Bitmap x32Icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.x32);
            Bitmap cdIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cd);
            Bitmap ggIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gg);

            Bitmap chtIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cht);


            // getEntries reads the archive's header, so entry names and stored CRCs are known
            // without decompressing anything.
            for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {

                name = entry.getName().toLowerCase();

                if (entry.isDirectory()) {
                    continue;
                }

                Bitmap rowIcon;

                // The same extension chain as loadFileList, except that nested .zip and .7z
                // entries get their fixed icons without a boxart lookup; choosing one extracts the
                // inner archive file itself.
                if (name.endsWith(".gb") || name.endsWith(".sgb") || name.endsWith(".sav"))
                    rowIcon = gbIcon;
                else if (name.endsWith(".gbc")) rowIcon = gbcIcon;
                else if (name.endsWith(".md") || name.endsWith(".smd"))
                    rowIcon = Common.computeIcon(entry.getCrcValue(), boxartBaseDir, entry.getName(), sharedPreferences, boxartDB, mdIcon);
                else if (name.endsWith(".32x"))
                    rowIcon = Common.computeIcon(entry.getCrcValue(), boxartBaseDir, entry.getName(), sharedPreferences, boxartDB, x32Icon);
                else if (name.endsWith(".iso"))
                    rowIcon = Common.computeIcon(entry.getCrcValue(), boxartBaseDir, entry.getName(), sharedPreferences, boxartDB, cdIcon);
                else if (name.endsWith(".bin"))
                    rowIcon = Common.computeIcon(entry.getCrcValue(), boxartBaseDir, entry.getName(), sharedPreferences, boxartDB, mdIcon);
                else if (name.endsWith(".sms"))
                    rowIcon = Common.computeIcon(entry.getCrcValue(), boxartBaseDir, entry.getName(), sharedPreferences, boxartDB, smsIcon);
                else if (name.endsWith(".gg"))
                    rowIcon = Common.computeIcon(entry.getCrcValue(), boxartBaseDir, entry.getName(), sharedPreferences, boxartDB, ggIcon);

                else if (name.endsWith(".zip")) rowIcon = zipIcon;
                else if (name.endsWith(".7z")) rowIcon = sevenZipIcon;
                else if (name.endsWith(".cht")) rowIcon = chtIcon;
                else if (name.endsWith(".png")) rowIcon = pngIcon;
                else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) rowIcon = jpgIcon;
                else if (name.endsWith(".ips")) rowIcon = ipsIcon;
                else if (name.endsWith(".ups")) rowIcon = upsIcon;
                else continue;

                // Counts listable entries only, so an archive holding "game.gba" and "readme.txt"
                // gives 1 and goes straight to extraction.
                fileNumber++;


                // Both description and value hold the full entry path, which openFromSevenZip
                // compares against while scanning.
                RowWithIconItem rowItem = new RowWithIconItem(rowIcon, entry.getName(), "", entry.getName());
                listRowWithIconItemZip.add(rowItem);

            }
            // Closed here because openFromSevenZip reopens the archive from its URI.
            sevenZFile.close();
            fileDescriptor.close();

            // The adapter is replaced before the single-entry shortcut below, because
            // openFromSevenZip looks up the entry name through adapter.getItem(0). An archive with
            // no listable entry leaves the rom list's adapter in place.
            if (fileNumber > 0)
                adapter = new ArrayAdapterWithIcon(activity.getBaseContext(), 0, listRowWithIconItemZip);

            if (fileNumber == 1)
                openFromSevenZip(0, uri);
            else if (fileNumber == 0) {
                Log.w(TAG, "no rom found in provided zip");
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.rom_not_found_in_provided_zip, Toast.LENGTH_LONG).show();
                });
            }


        } catch (IOException e) {
            Log.e(TAG, "Error opening 7zip file");
            return false;
        }
        // True only for two or more entries, the one case where the caller switches the dialog to
        // the entry list.
        return fileNumber > 1;
    }

    private boolean hasValidExt(String romFile) {
        for (String s : listValidExt) {
            if (romFile.endsWith(s)) return true;
        }
        return false;
    }

    /**
     * Finds the entry named by row which of the current adapter by reading entries in order, and
     * copies its data with sevenZFile.read, which returns bytes of the current entry only.
     * Matching goes on to the end of the archive, so each entry with that exact name is written
     * and delivered. Any exception, including a failed open or write, becomes a short toast on the
     * UI thread.
     */
    private void openFromSevenZip(int which, Uri uri) {
        try (ParcelFileDescriptor fileDescriptor = this.activity.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream fileInputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
             SevenZFile sevenZFile = new SevenZFile(fileInputStream.getChannel())) {

            SevenZArchiveEntry nextEntry;


            File file;
            while ((nextEntry = sevenZFile.getNextEntry()) != null) {


                if (nextEntry.getName().equals(adapter.getItem(which).getDesc())) {
                    // Only the last path segment names the output, so "roms/eu/game.gba" lands at
                    // baseDir/uncompressed/game.gba, and entries that share a file name overwrite
                    // one target.
                    String[] paths = nextEntry.getName().split("/");
                    String uncompressDirPath = baseDir + "/uncompressed/" + paths[paths.length - 1];
                    File uncompressDir = new File(baseDir + "/uncompressed/");
                    // Comparing canonical paths rejects a final segment such as "..": "a/.." would
                    // resolve to baseDir itself, which lies outside the uncompressed folder, so
                    // that entry is skipped.
                    if (!new File(uncompressDirPath).getCanonicalPath().startsWith(uncompressDir.getCanonicalPath())) {
                        Log.e(TAG, "Path traversal protection triggered! " + new File(uncompressDirPath).getCanonicalPath() + " does not contain " + baseDir);
                        continue;
                    }
                    try (OutputStream myOutput = new FileOutputStream(uncompressDirPath)) {
                        byte[] buffer = new byte[2048];
                        int length;
                        while ((length = sevenZFile.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }
                    }
                    // The listener gets the path only once the whole entry is written; a copy that
                    // throws partway through ends in the toast below.
                    file = new File(uncompressDirPath);
                    fireFileSelectedEvent(file);
                }

            }

        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * ZipInputStream reads forward only, so each call reopens the archive and walks its entries
     * from the start until a name equals row which of the current adapter; reads then return only
     * that entry's bytes. An IOException while opening or walking is logged without a toast.
     */
    private void openFromZip(int which, Uri uri) {
        try (ZipInputStream zipInputStream = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.getName().equals(adapter.getItem(which).getDesc())) {
                    String uncompressDirPath;
                    String[] paths;
                    File uncompressDir;
                    paths = entry.getName().split("/");
                    // In bios mode the chosen entry is always written as baseDir/bios.bin whatever
                    // its name, and the check below compares against baseDir instead of the
                    // uncompressed folder; the 7z path has no bios branch.
                    if (biosMode) {
                        uncompressDirPath = baseDir + "/bios.bin";
                        uncompressDir = new File(baseDir);
                    } else {
                        uncompressDirPath = baseDir + "/uncompressed/" + paths[paths.length - 1];
                        uncompressDir = new File(baseDir + "/uncompressed/");
                    }
                    if (!new File(uncompressDirPath).getCanonicalPath().startsWith(uncompressDir.getCanonicalPath())) {
                        Log.e(TAG, "Path traversal protection triggered! " + new File(uncompressDirPath).getCanonicalPath() + " does not contain " + baseDir);
                        continue;

                    }
                    try (OutputStream myOutput = new FileOutputStream(uncompressDirPath)) {
                        byte[] buffer = new byte[2048];
                        int length;
                        while ((length = zipInputStream.read(buffer)) > 0) {
                            myOutput.write(buffer, 0, length);
                        }
                    } catch (Exception e) {
                        // As in the 7z path, a failed copy is not handed to the listener.
                        Log.e(TAG, "Error unzipping file!", e);
                        continue;
                    }
                    File file = new File(uncompressDirPath);
                    fireFileSelectedEvent(file);
                }
            }
        } catch (IOException e) {
            Log.w("PIZZA", "RIAPRENDO ZIP " + e.getMessage());
        }
    }

    /**
     * Binds the main rom list: it clears any back-key listener left by an archive view and
     * replaces the adapter with one over listRowWithIconItem, so loadFileList must have filled
     * that list first. Calling it again rebuilds the adapter and reattaches the handlers.
     */
    public Dialog createFileDialog() {
        dialog.setOnKeyListener(null);

        final ListView lv = dialog.findViewById(R.id.lvFileDialog);

        adapter = new ArrayAdapterWithIcon(activity.getBaseContext(), 0, listRowWithIconItem);
        lv.setAdapter(adapter);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {


                // Positions are checked against the filtered count before getItem is called.
                if (position >= adapter.getCount()) return;
                // getValue holds the content URI and getDesc the display name; OpenFileTask
                // decides archive handling from the name's extension, not from the URI.
                String uri = adapter.getItem(position).getValue();
                String fileName = adapter.getItem(position).getDesc();
                Log.i(TAG, "Selected URI on file dialog: " + uri + " File name:" + fileName);


                // Copying or scanning the file runs off the UI thread; the task comes back to the
                // UI thread only to show archive lists.
                new OpenFileTask(uri, fileName).execute();

            }
        });


        // The long-press index which is captured by the menu listener and resolved against adapter
        // only when an option is chosen, so the adapter must still be the one the press came from.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int which, long id) {

                PopupMenu popup = new PopupMenu(activity, view);
                MenuInflater inflater = popup.getMenuInflater();

                Menu menu = popup.getMenu();
                inflater.inflate(R.menu.option_long_press_file_dialog, menu);

                // The change-icon option shows only when "download_boxart" is true; the start
                // stores its default, true.
                if (!sharedPreferences.getBoolean("download_boxart", false)) {
                    MenuItem changeIconOption = menu.findItem(R.id.option_change_icon);
                    changeIconOption.setVisible(false);
                }


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // Both options cast the host Activity to MainActivity and set its flag before
                    // acting, so this menu works only when the dialog belongs to MainActivity.
                    public boolean onMenuItemClick(MenuItem item) {
                        ((MainActivity) activity).inhibitRomResume = true;
                        int itemId = item.getItemId();
                        if (itemId == R.id.option_change_icon) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_TITLE, "Set custom boxart");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            // The index is bound-checked only after the intent is built; an
                            // out-of-range index returns false before anything is stored or
                            // launched.
                            if (which >= adapter.getCount()) return false;
                            // The row index is kept for refreshLastItemLongClick, and the CRC32,
                            // as a decimal string, is left on MainActivity before the picker
                            // starts with REQUEST_BOXART_LIST.
                            lastItemLongClick = which;
                            String crc32 = Long.toString(adapter.getItem(which).getCrc32());
                            ((MainActivity) activity).boxartRom = crc32;

                            activity.startActivityForResult(intent, MainActivity.REQUEST_BOXART_LIST);
                        } else if (itemId == R.id.option_add_shortcut) {
                            // The shortcut relaunches this app's launch intent with the row's URI
                            // in the "rom_uri" extra.
                            Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage("it.valrador.pizzaboyscpro");
                            i.putExtra("rom_uri", adapter.getItem(which).getValue());
                            Bitmap iconBitmap = adapter.getItem(which).getIcon();
                            // Scale the icon down to at most 256 px per side, keeping the aspect ratio
                            if(iconBitmap.getWidth() > 256) {
                                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 256, iconBitmap.getHeight() * 256 / iconBitmap.getWidth(), false);
                            }
                            if(iconBitmap.getHeight() > 256) {
                                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconBitmap.getWidth() * 256 / iconBitmap.getHeight(), 256, false);

                            }


                            // The shortcut id is the rom URI, so adding the same rom again updates
                            // one shortcut instead of creating another.
                            ShortcutInfoCompat s = new ShortcutInfoCompat.Builder(activity.getBaseContext(), adapter.getItem(which).getValue())
                                    .setShortLabel(adapter.getItem(which).getDesc())
                                    .setLongLabel(adapter.getItem(which).getDesc())
                                    .setIcon(IconCompat.createWithBitmap(iconBitmap))
                                    .setIntent(i)
                                    .build();

                            // The dynamic shortcut is published in every case; pinning below is
                            // requested only when the launcher supports it.
                            ShortcutManagerCompat.pushDynamicShortcut(activity.getBaseContext(), s);


                            if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
                                Intent pinnedShortcutCallbackIntent = ShortcutManagerCompat.createShortcutResultIntent(activity.getBaseContext(), s);


                                // The PendingIntent wraps the result intent as a broadcast and is
                                // marked immutable; newer platform versions require every
                                // PendingIntent to state its mutability.
                                PendingIntent successCallback = PendingIntent.getBroadcast(activity, 999,
                                        pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);

                                ShortcutManagerCompat.requestPinShortcut(activity.getBaseContext(), s,
                                        successCallback.getIntentSender());


                            }
                        }
                        return true;

                    }


                });
                popup.show();
                return true;
            }
        });


        // show() can throw, for example when the activity's window is no longer valid; the dialog
        // is then returned unshown and without the full-screen layout.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Cannot show dialog", e);
            return dialog;
        }
        // Applied after show so that the dialog fills the screen rather than wrapping its list.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog.setOnCancelListener(listenerCancel);
        return dialog;
    }


    /**
     * Expects handleSevenZipShouldManageMultipleFiles to have just set adapter to the entry list;
     * this method only rebinds the list view, shows the dialog and installs the back handler. Taps
     * open entries by index from that adapter.
     */
    public Dialog createFileDialogSevenZip(Uri uri) {
        dialog.setTitle(uri.toString());
        final ListView lv = dialog.findViewById(R.id.lvFileDialog);

        lv.setAdapter(adapter);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int which, long id) {
                // The entry is extracted off the UI thread, one tap after the other.
                AsyncTask.execute(() -> openFromSevenZip(which, uri));

            }
        });
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog.setOnKeyListener(null);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back leaves the archive view only while zipStack is empty, dismissing it and
                // rebuilding the rom list through showDialog. The listener returns true for every
                // key, so while it is set the dialog's own key handling receives none of them.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (zipStack.empty()) {
                        dialog.dismiss();
                        FileDialogScopedStorage.this.dialog.setOnKeyListener(null);
                        showDialog();
                    }
                }
                return true;
            }
        });


        return dialog;
    }

    /**
     * Rebinds the list to the zip entry adapter prepared by handleZipShouldManageMultipleFiles;
     * unlike the 7z variant it does not show the dialog, so callers call show() on the result.
     */
    public Dialog createFileDialogZip(Uri uri) {
        dialog.setTitle(uri.toString());
        final ListView lv = dialog.findViewById(R.id.lvFileDialog);

        lv.setAdapter(adapter);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int which, long id) {


                // openFromZip rescans the archive from its first entry on every tap, so an entry
                // takes longer to open the later it sits in the archive.
                AsyncTask.execute(() -> openFromZip(which, uri));

            }
        });
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        dialog.setOnKeyListener(null);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back here cancels the dialog instead of returning to the rom list, so the
                // OnCancelListener given to this instance runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (zipStack.empty()) {
                        dialog.dismiss();
                        FileDialogScopedStorage.this.dialog.setOnKeyListener(null);
                        FileDialogScopedStorage.this.dialog.cancel();
                    }
                }
                return true;
            }
        });

        return dialog;
    }

    /**
     * Run from a tap on the rom list; everything in doInBackground, including the extraction of a
     * lone archive entry, happens off the UI thread.
     */
    class OpenFileTask extends AsyncTask<Void, Void, Void> {
        private final Uri uri;
        private final String fileName;

        public OpenFileTask(String uri, String fileName) {
            this.uri = Uri.parse(uri);
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The lowercased display name picks the route: .zip and .7z are scanned, and any other
            // name is copied and delivered as it is. For archives, the entry list is shown only
            // when the scan returns true; single-entry and empty archives are finished inside the
            // scan.
            if (fileName.toLowerCase().endsWith(".zip")) {
                if (handleZipShouldManageMultipleFiles(uri)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The zip view does not show itself, so the dialog is dismissed and
                            // shown again with the new adapter; the 7z view calls show() inside
                            // createFileDialogSevenZip.
                            dialog.dismiss();

                            createFileDialogZip(uri).show();
                        }
                    });

                }


            } else if (fileName.toLowerCase().endsWith(".7z")) {
                if (handleSevenZipShouldManageMultipleFiles(uri)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            createFileDialogSevenZip(uri).show();
                        }
                    });

                }

            } else {
                fireFileSelectedEvent(uri);


            }
            return null;
        }
    }

    /**
     * Opens a single URI without the rom list. The display name reported by the provider decides
     * the route, and archive scans run on the static thread rather than in an AsyncTask.
     */
    public void handleUri(Uri uri) {
        Cursor cursor = null;

        try {
            // A query that throws ends with a toast; a null cursor ends with only a log line.
            cursor = activity.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            Common.toastUIThread(activity, "Cannot handle URI " + uri, Toast.LENGTH_LONG);
            return;
        }
        if (cursor == null) {
            Log.e(TAG, "Return cursor null");
            return;
        }
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        cursor.moveToFirst();
        String name = cursor.getString(nameIndex);
        cursor.close();


        // Extensions in listValidExt are matched before the archive checks, so if that list
        // contains ".zip", a zip file is copied and delivered as it is rather than opened.
        if (listValidExt != null && listValidExt.stream().anyMatch(s -> name.toLowerCase().endsWith(s))) {
            fireFileSelectedEvent(uri);

        } else if (name.toLowerCase().endsWith(".zip")) {
            // The thread field is static, so only one archive scan runs at a time across all
            // instances; a second zip or 7z request during a scan is dropped with a log line.
            if (thread != null && thread.isAlive()) {
                Log.i(TAG, "Zip decompression thread still running");
                return;
            }
            thread = new Thread(() -> {
                if (handleZipShouldManageMultipleFiles(uri)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            createFileDialogZip(uri).show();
                        }
                    });

                }
            });
            thread.start();


        } else if (name.toLowerCase().endsWith(".7z")) {
            if (thread != null && thread.isAlive()) {
                Log.i(TAG, "7z decompression thread still running");
                return;
            }
            thread = new Thread(() -> {
                if (handleSevenZipShouldManageMultipleFiles(uri)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            createFileDialogSevenZip(uri).show();
                        }
                    });

                }
            });
            thread.start();

        } else {
            Log.w(TAG, "Fed un unsupported file format: " + name);
        }
    }

    /**
     * Same contract as the 7z variant: fills listRowWithIconItemZip and returns true only for two
     * or more listable entries, extracting a single entry at once and toasting when there is none.
     * Unlike that variant, it catches every exception and shows its message in a toast.
     */
    public boolean handleZipShouldManageMultipleFiles(Uri uri) {
        Log.i(TAG, "Handling zip: " + uri.toString());
        int fileNumber = 0;

        try {
            BoxartDB boxartDB = new BoxartDB(activity.getBaseContext());

            listRowWithIconItemZip = new ArrayList<>();

            ZipEntry nextEntry;
            // Entries are read from their local headers as the stream passes them; ZipEntry.getCrc
            // reports -1 for an entry whose CRC is not stored in that header, and that value is
            // what computeIcon receives.
            ZipInputStream zipInputStream = new ZipInputStream(activity.getContentResolver().openInputStream(uri));
            String name;

            Bitmap gbIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gb);
            Bitmap gbcIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gbc);
            Bitmap zipIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.zip);
            Bitmap sevenZipIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sevenzip);
            Bitmap pngIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.png);
            Bitmap jpgIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.jpg);
            Bitmap ipsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ips);
            Bitmap upsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ups);
            Bitmap chtIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cht);
            Bitmap mdIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.md);
            Bitmap smsIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sms);
            Bitmap x32Icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.x32);
            Bitmap cdIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cd);
            Bitmap ggIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gg);


            while ((nextEntry = zipInputStream.getNextEntry()) != null) {

                name = nextEntry.getName().toLowerCase();

                if (nextEntry.isDirectory()) {
                    continue;
                }


                Bitmap rowIcon;

                if (name.endsWith(".gb") || name.endsWith(".sgb") || name.endsWith(".sav"))
                    rowIcon = gbIcon;
                else if (name.endsWith(".gbc")) rowIcon = gbcIcon;
                else if (name.endsWith(".md") || name.endsWith(".smd"))
                    rowIcon = Common.computeIcon(nextEntry.getCrc(), boxartBaseDir, nextEntry.getName(), sharedPreferences, boxartDB, mdIcon);
                else if (name.endsWith(".32x"))
                    rowIcon = Common.computeIcon(nextEntry.getCrc(), boxartBaseDir, nextEntry.getName(), sharedPreferences, boxartDB, x32Icon);
                else if (name.endsWith(".iso"))
                    rowIcon = Common.computeIcon(nextEntry.getCrc(), boxartBaseDir, nextEntry.getName(), sharedPreferences, boxartDB, cdIcon);
                else if (name.endsWith(".bin"))
                    rowIcon = Common.computeIcon(nextEntry.getCrc(), boxartBaseDir, nextEntry.getName(), sharedPreferences, boxartDB, mdIcon);
                else if (name.endsWith(".sms"))
                    rowIcon = Common.computeIcon(nextEntry.getCrc(), boxartBaseDir, nextEntry.getName(), sharedPreferences, boxartDB, smsIcon);
                else if (name.endsWith(".gg"))
                    rowIcon = Common.computeIcon(nextEntry.getCrc(), boxartBaseDir, nextEntry.getName(), sharedPreferences, boxartDB, ggIcon);

                else if (name.endsWith(".zip")) rowIcon = zipIcon;
                else if (name.endsWith(".7z")) rowIcon = sevenZipIcon;
                else if (name.endsWith(".cht")) rowIcon = chtIcon;
                else if (name.endsWith(".png")) rowIcon = pngIcon;
                else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) rowIcon = jpgIcon;
                else if (name.endsWith(".ips")) rowIcon = ipsIcon;
                else if (name.endsWith(".ups")) rowIcon = upsIcon;
                else continue;

                fileNumber++;

                // As in the 7z list, the full entry path fills both slots so that openFromZip can
                // match it.
                RowWithIconItem rowItem = new RowWithIconItem(rowIcon, nextEntry.getName(), "", nextEntry.getName());
                listRowWithIconItemZip.add(rowItem);

            }
            // Closed before openFromZip reopens the URI for the single-entry case.
            zipInputStream.close();

            // This must run before openFromZip(0, uri), which reads the entry name from item 0 of
            // this adapter. A zip with no listable entry leaves the rom list's adapter in place.
            if (fileNumber > 0)
                adapter = new ArrayAdapterWithIcon(activity.getBaseContext(), 0, listRowWithIconItemZip);

            if (fileNumber == 1) {
                openFromZip(0, uri);
            } else if (fileNumber == 0) {
                Log.w(TAG, "no rom found in provided zip");
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.rom_not_found_in_provided_zip, Toast.LENGTH_SHORT).show();
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception opening zip file", e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            return false;

        }
        return fileNumber > 1;
    }


    /**
     * Shared by every instance and used only by handleUri, so its isAlive check spans all of them.
     */
    static Thread thread;

    /**
     * Listeners removed here no longer receive selections from either fireFileSelectedEvent.
     */
    public void removeFileListener(ListenerList.FileSelectedListener listener) {
        fileListenerList.remove(listener);
    }

    /**
     * The back target of the 7z view and the last step of LoadFilesTask; any failure while
     * building or showing the dialog is logged rather than thrown.
     */
    public void showDialog() {

        try {
            createFileDialog().show();
        } catch (Exception e) {
            Log.e(TAG, "Cannot show Dialog", e);
        }

    }

    private CountDownLatch latch;

    /**
     * Runs loadFileList on a background thread and switches to the UI thread for the outcome: the
     * dialog when any rom row exists, otherwise a toast.
     */
    class LoadFilesTask extends AsyncTask<Void, Void, Void> {

        private final List<ScopedStorageDB.RomFolder> romFolders;

        LoadFilesTask(List<ScopedStorageDB.RomFolder> romFolders) {
            this.romFolders = romFolders;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "Gathering file list");
            if (loadFileList(romFolders)) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Gathering file list complete");
                        showDialog();
                    }
                });
            } else {
                Log.w(TAG, "no rom found in configured folders");
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, R.string.rom_not_found_in_conf_folders, Toast.LENGTH_LONG).show();
                });
            }
            return null;
        }


    }

    /**
     * The folder list is read from ScopedStorageDB on the calling thread, and only the scan runs
     * in the background. This lock covers just that read and the task's start, while
     * loadFileList's own lock orders overlapping scans.
     */
    public synchronized void showFileList() {
        Log.i(TAG, "showFileList");
        ScopedStorageDB scopedStorageDB = new ScopedStorageDB(activity);
        LoadFilesTask loadFilesTask = new LoadFilesTask(scopedStorageDB.getRomFolderList());
        loadFilesTask.execute();


    }

    /**
     * Replaces the icon of the row last chosen for a boxart change with the image at uri, decoded
     * through MediaStore.Images.Media.getBitmap. The index is resolved against the current
     * adapter, so the list and its filter must be unchanged since the long press.
     */
    public void refreshLastItemLongClick(Uri uri) {
        RowWithIconItem item = adapter.getItem(lastItemLongClick);
        try {
            item.setIcon(MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri));
            adapter.notifyDataSetChanged();
        } catch (IOException e) {
            Log.e(TAG, "Cannot refresh image", e);
        }
    }


}
