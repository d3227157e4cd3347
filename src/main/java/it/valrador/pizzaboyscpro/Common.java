/*
 * Provides static helpers for an Android emulator frontend that move ROMs, saves and images
 * between app-private directories and storage-framework URIs, compute CRC32 checksums of loose or
 * archived ROMs, fetch boxart over HTTP and keep a database of ROM folders in step with storage.
 * Copy helpers stream bytes through small buffers with the content resolver on one side, and tree
 * URIs are walked through DocumentFile. refreshRomFolder scans a folder tree with scanDir and
 * stores each ROM's CRC from getFileCrc. resolveFileFromAccessibleFolders finds a ROM by name,
 * copies it into a temp dir and prunes that dir with cleanDir. Failures are mostly logged and
 * reported as null, false or -1 rather than thrown.
 */
package it.valrador.pizzaboyscpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import it.valrador.pizzaboyscpro.db.BoxartDB;
import it.valrador.pizzaboyscpro.db.PerROMSettingsDB;
import it.valrador.pizzaboyscpro.db.ScopedStorageDB;
import it.valrador.pizzaboyscpro.db.StickerDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Common {
    /**
     * Uppercase digits indexed by a 4-bit nibble value, so index 10 gives 'A' and index 15 gives
     * 'F'.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    private static final String TAG = "PizzaCommon";

    /**
     * Each byte becomes two uppercase hex characters, high nibble first, so the output is exactly
     * twice the input length; for example {0x0A, 0xFF} gives "0AFF" and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so the shift and mask
            // below yield indexes 15 and 15 rather than a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Empties dirPath of everything that is not still referenced elsewhere: subdirectories are
     * removed whole, while plain files survive if they are .nomedia, share exceptionFile's name,
     * match a path stored in preferences or per-ROM settings, or share a name with a sticker.
     * Errors on one entry are logged and the loop moves on.
     */
    public static void cleanDir(Activity activity, String dirPath, File exceptionFile) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        File tmpDir = new File(dirPath);

        // The per-ROM settings that can point at files in this dir are gathered once before the
        // loop, so each candidate file is checked against patches and both background orientations
        // without querying again.
        PerROMSettingsDB prdb = new PerROMSettingsDB(activity);
        List<PerROMSettingsDB.ROMSetting> listSettings = prdb.getListROMSettingByName("IPS_UPS_PATCH");
        listSettings.addAll(prdb.getListROMSettingByName("PER_ROM_BG_LANDSCAPE"));
        listSettings.addAll(prdb.getListROMSettingByName("PER_ROM_BG_PORTRAIT"));

        List<StickerDB.StickerEntry> stickers = new StickerDB(activity).getStickersList();

        File[] files = tmpDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].isDirectory()) {
                    FileUtils.deleteDirectory(files[i]);
                } else if (!files[i].getName().equals(".nomedia") && !(exceptionFile != null && exceptionFile.getName().equals(files[i].getName()))) {
                    String fPath = files[i].getAbsolutePath();
                    String fName = files[i].getName();
                    boolean boolRem = false;
                    // The default "null" string only matches a file literally at that path, so an
                    // unset preference never protects a file.
                    if (fPath.equals(sharedPref.getString("bios_file", "null")))
                        boolRem = true;
                    if (fPath.equals(sharedPref.getString("last_open_rom", "null")))
                        boolRem = true;
                    if (fPath.equals(sharedPref.getString("second_last_open_rom", "null")))
                        boolRem = true;
                    if (fPath.equals(sharedPref.getString("custom_skin_portrait", "null")))
                        boolRem = true;
                    if (fPath.equals(sharedPref.getString("custom_skin_landscape", "null")))
                        boolRem = true;
                    for (PerROMSettingsDB.ROMSetting setting : listSettings) {
                        if (setting.value != null && setting.value.equals(fPath)) {
                            boolRem = true;
                            break;
                        }
                    }
                    // Stickers are matched on the last path segment rather than the full path, so
                    // any file in this dir named like a sticker's file is kept.
                    for (StickerDB.StickerEntry stkr : stickers) {
                        if (FilenameUtils.getName(stkr.path).equals(fName)) {
                            boolRem = true;
                            break;
                        }
                    }

                    if (!boolRem)
                        files[i].delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error cleaning temp dir", e);
            }
        }
    }

    /**
     * Returns the boxart to show for a ROM, or curIcon unchanged when boxart downloads are
     * disabled, the lookup fails or a cached placeholder exists. Two cache names are tried in
     * tmpDirPath, which is concatenated directly and so needs a trailing separator: the decimal
     * CRC and then the hex CRC, so crc32 255 checks "255.png" and then "ff.png".
     */
    public static Bitmap computeIcon(long crc32, String tmpDirPath, String filename, SharedPreferences sharedPref, BoxartDB bdb, Bitmap curIcon) {
        String system = null;
        Bitmap icon = curIcon;
        Log.i(TAG, "Computing icons for " + filename + " CRC " + Long.toHexString(crc32));
        if (sharedPref.getBoolean("download_boxart", true)) {
            File bigIconFile = new File(tmpDirPath + crc32 + ".png");
            // Only when neither cached file exists is a download attempted; the result, or an
            // empty placeholder, is written under the hex name.
            if (!bigIconFile.exists()) {
                File iconFile = new File(tmpDirPath + Long.toHexString(crc32) + ".png");
                if (!iconFile.exists()) {
                    Log.i(TAG, "File " + filename + " CRC32 " + Long.toHexString(crc32) + " doesn't exist... Trying to resolve it");
                    String boxartLoc = null;
                    // The preference picks the remote file name: "resolve" looks up the game's
                    // name and console in BoxartDB, "crc32" uses the decimal CRC, and "filename"
                    // swaps the ROM extension for ".png", so "Sonic.md" becomes "Sonic.png". An
                    // unknown style leaves boxartLoc null.
                    switch (sharedPref.getString("boxart_filename_style", "resolve")) {
                        case "resolve":
                            List<BoxartDB.Boxart> boxartList = bdb.getBoxart(crc32);
                            if (boxartList.size() > 0) {
                                system = boxartList.get(0).console;
                                // Only the first DB match is used, and every '&' in its name
                                // becomes '_' before it is used as a URL path segment.
                                boxartLoc = boxartList.get(0).name.replace("&", "_");
                            } else
                                Log.w(TAG, "CRC " + Long.toHexString(crc32) + " not found on DB");
                            break;
                        case "crc32":
                            boxartLoc = crc32 + ".png";
                            break;
                        case "filename":
                            boxartLoc = filename.replace("." + FilenameUtils.getExtension(filename), ".png");
                            break;
                    }
                    if (boxartLoc != null) {
                        // system stays null for the crc32 and filename styles, so the base URL is
                        // read from the key "boxart_url_null"; a missing key gives a null base URL
                        // and imageDownload returns null.
                        Bitmap boxartImg = imageDownload(sharedPref.getString("boxart_url_" + system, null), boxartLoc, iconFile);
                        if (boxartImg != null)
                            icon = boxartImg;
                        else {
                            try {
                                // The empty file records a failed lookup so later calls skip the
                                // network and just keep curIcon, because a zero-length cache file
                                // is never decoded.
                                iconFile.createNewFile();
                            } catch (Exception e) {
                                Log.e(TAG, "Cannot create file " + iconFile.getAbsolutePath() + " as boxart placeholder");
                            }
                        }
                    } else {
                        try {
                            iconFile.createNewFile();
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot create file " + iconFile.getAbsolutePath() + " as boxart placeholder");
                        }
                    }
                } else {
                    // A zero-length file is the placeholder written after a failed lookup, so only
                    // a non-empty file is decoded.
                    if (iconFile.length() != 0)
                        icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                }
            } else {
                if (bigIconFile.length() != 0)
                    icon = BitmapFactory.decodeFile(bigIconFile.getAbsolutePath());
            }
        }
        return icon;
    }

    /**
     * Copies the plain files directly inside dirPath whose lowercased name ends with extension
     * into the tree at destDirUri, creating missing documents and overwriting existing ones.
     * Subdirectories are not visited. Because names are lowercased first, extension must be given
     * in lowercase, and it should include the dot if only true extensions are meant.
     */
    public static boolean copyDirToTreeUri(Activity activity, String dirPath, Uri destDirUri, String extension) {
        byte[] buffer = new byte[1024];

        File srcFolder = new File(dirPath);
        if (srcFolder.exists() && srcFolder.isDirectory()) {
            Log.i(TAG, "Copying dir " + dirPath + " to tree URI " + destDirUri.getPath());
            DocumentFile saveDoc = DocumentFile.fromTreeUri(activity, destDirUri);
            if (saveDoc == null) {
                Log.e(TAG, "Cannot open destination Uri " + destDirUri);
                return false;
            }

            try {
                for (File srmFile : Objects.requireNonNull(srcFolder.listFiles())) {
                    if (!srmFile.isDirectory() && srmFile.getName().toLowerCase().endsWith(extension)) {
                        DocumentFile srmDoc = saveDoc.findFile(srmFile.getName());
                        // An existing document with the same name is reused so the copy replaces
                        // its content rather than creating a duplicate with a suffixed name.
                        if (srmDoc == null || !srmDoc.exists()) {
                            srmDoc = saveDoc.createFile("application/octet-stream", srmFile.getName());
                            if (srmDoc == null) {
                                Log.e(TAG, "Cannot create file " + srmFile.getName() + " on new save folder");
                                // Returning here stops at the first file that cannot be created;
                                // files already copied stay in the destination.
                                return false;
                            }
                        }
                        try (FileInputStream inputStream = new FileInputStream(srmFile);
                             OutputStream outputStream = activity.getContentResolver().openOutputStream(srmDoc.getUri(), "wt")) {
                            int length;
                            while ((length = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Cannot copy save folder", e);
                Toast.makeText(activity, "Cannot copy save folder", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (!srcFolder.exists()) {
            Log.e(TAG, "Source dir " + srcFolder + " not exists");
            return false;
        } else {
            Log.e(TAG, "Source dir " + srcFolder + " is not a dir");
            return false;
        }
    }

    /**
     * Streams the local file srcFile into destFileUri, truncating the target with mode "wt".
     * Returns true only after the whole file has been written and both streams closed; any failure
     * is logged, shown as a toast and reported as false.
     */
    public static boolean copyFileToUri(Activity activity, String srcFile, Uri destFileUri) {
        byte[] buffer = new byte[1024];
        try {
            File destDirObj = new File(srcFile);
            // Creates the parent directory of srcFile; an exception here, such as srcFile having
            // no parent, ends the call with false before any copy starts.
            new File(destDirObj.getParent()).mkdirs();
        } catch (Exception e) {
            Log.e(TAG, "Error copying Uri to file", e);
            return false;
        }

        Log.i(TAG, "Copying file " + srcFile + " to file " + destFileUri.getPath());
        try {
            OutputStream outputStream = activity.getContentResolver().openOutputStream(destFileUri, "wt");
            FileInputStream inputStream = new FileInputStream(srcFile);
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot copy file", e);
            Toast.makeText(activity, "Cannot copy file", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Copies a content URI into destDir under the provider's display name and returns the new
     * File, or null on any failure. destDir is concatenated directly, so it needs a trailing
     * separator; a file of the same name is overwritten.
     */
    public static File copyFileUriToDir(Activity activity, Uri srcUri, String destDir) {
        try {
            // The display name has to be read from the provider because a content URI does not
            // carry a usable file name.
            Cursor returnCursor = activity.getContentResolver().query(srcUri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String name = returnCursor.getString(nameIndex);
            returnCursor.close();

            InputStream inputStream = activity.getContentResolver().openInputStream(srcUri);
            // Only the last segment of the reported name is kept, so the copy stays in destDir.
            File file = new File(destDir + FilenameUtils.getName(name));

            FileOutputStream outputStream = new FileOutputStream(file);
            int read;
            byte[] buffers = new byte[4096];
            while ((read = inputStream.read(buffers)) != -1) {
                outputStream.write(buffers, 0, read);
            }
            outputStream.close();
            inputStream.close();

            return file;
        } catch (Exception e) {
            Log.e(TAG, "Cannot copy Uri " + srcUri.toString() + " to temp dir", e);
            return null;
        }
    }

    /**
     * Copy first, then clean, so the freshly copied file is passed as the exception and survives
     * cleanDir. If the copy fails, null is passed and the directory is cleaned with no extra
     * exception.
     */
    public static File copyFileUriToDirAndClean(Activity activity, Uri srcUri, String destDirPath) {
        File ret = copyFileUriToDir(activity, srcUri, destDirPath);
        cleanDir(activity, destDirPath, ret);
        return ret;
    }

    /**
     * Copies one content URI to another, truncating the destination with mode "wt". Failures are
     * only logged and shown as a toast; the caller gets no result to check.
     */
    public static void copyFileUriToFileUri(Activity activity, Uri srcUri, Uri destUri) {
        byte[] buffer = new byte[1024];
        try {
            Log.i(TAG, "Copying file URI " + srcUri.getPath() + " to file URI " + destUri.getPath());
            InputStream inputStream = activity.getContentResolver().openInputStream(srcUri);
            OutputStream outputStream = activity.getContentResolver().openOutputStream(destUri, "wt");
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "Cannot copy file", e);
            Toast.makeText(activity, "Cannot copy file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the plain files at the top level of a tree URI into destDirPath, creating the
     * directory if needed and overwriting files of the same name. Nested folders in the tree are
     * skipped.
     */
    public static void copyUriToDir(Activity activity, Uri srcDirUri, String destDirPath) {
        byte[] buffer = new byte[1024];

        File dstSaveDir = new File(destDirPath);
        dstSaveDir.mkdirs();
        Log.i(TAG, "Copying tree URI to save dir " + srcDirUri.getPath());
        DocumentFile srcSaveDir = DocumentFile.fromTreeUri(activity, srcDirUri);

        try {
            for (DocumentFile srmFile : srcSaveDir.listFiles()) {
                if (!srmFile.isDirectory()) {
                    InputStream inputStream = activity.getContentResolver().openInputStream(srmFile.getUri());
                    FileOutputStream outputStream = new FileOutputStream(dstSaveDir.getPath() + "/" + srmFile.getName());
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.close();
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot copy save folder", e);
            Toast.makeText(activity, "Cannot copy save folder", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies a content URI into the local path destFile after making its parent directory.
     * Failures are logged and shown as a toast but not returned.
     */
    public static void copyUriToFile(Activity activity, Uri srcFileUri, String destFile) {
        byte[] buffer = new byte[1024];
        try {
            File destDirObj = new File(destFile);
            new File(destDirObj.getParent()).mkdirs();
        } catch (Exception e) {
            Log.e(TAG, "Error copying Uri to file", e);
            return;
        }

        Log.i(TAG, "Copying URI " + srcFileUri.getPath() + " to file " + destFile);
        try {
            Log.i(TAG, "Copying file URI " + srcFileUri.getPath() + " to file URI " + destFile);
            InputStream inputStream = activity.getContentResolver().openInputStream(srcFileUri);
            FileOutputStream outputStream = new FileOutputStream(destFile);
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            inputStream.close();
            Log.i(TAG, "URI " + srcFileUri.getPath() + " copied to " + destFile);
        } catch (Exception e) {
            Log.e(TAG, "Cannot copy file", e);
            Toast.makeText(activity, "Cannot copy file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Computes the CRC32 of a local file by reading it in 4 KB blocks. The 32-bit unsigned value
     * is cast to int, so any CRC of 0x80000000 or more comes back negative; -1 is returned on a
     * read error.
     */
    public static int getCRC32FromFilename(String file) {
        try {
            byte[] tmpBuf = new byte[4096];
            int nRead;
            File realFile = new File(file);
            FileInputStream fileInputStream = new FileInputStream(realFile.getAbsolutePath());
            CRC32 crc32 = new CRC32();
            while ((nRead = fileInputStream.read(tmpBuf)) != -1) {
                crc32.update(tmpBuf, 0, nRead);
            }
            fileInputStream.close();
            return (int) crc32.getValue();
        } catch (Exception e) {
            Log.e(TAG, "Error calculating CRC32 of file: " + file, e);
            return -1;
        }
    }

    /**
     * Computes the CRC32 of a content URI's raw bytes as an unsigned value from 0 to 0xFFFFFFFF
     * held in a long, or -1 if the stream cannot be opened or read.
     */
    public static long getFileCRC32(Activity activity, String fileUriPath) {
        try (InputStream inputStream = activity.getContentResolver().openInputStream(Uri.parse(fileUriPath))) {
            int nRead;
            CRC32 crc32 = new CRC32();
            byte[] buffer = new byte[4096];
            while ((nRead = inputStream.read(buffer)) != -1) {
                crc32.update(buffer, 0, nRead);
            }
            return crc32.getValue();
        } catch (Exception e) {
            Log.e(TAG, "Cannot calculate CRC32 of " + fileUriPath, e);
            return -1;
        }
    }

    /**
     * Raw-content CRC used by getFileCrc for files that are not archives; it returns -1 on failure
     * so the caller can fall back to a name-based key.
     */
    private static long getFileCrc(Activity activity, String fileUriPath) {
        try (InputStream inputStream = activity.getContentResolver().openInputStream(Uri.parse(fileUriPath))) {
            int nRead;
            CRC32 crc32 = new CRC32();
            byte[] buffer = new byte[4096];
            while ((nRead = inputStream.read(buffer)) != -1) {
                crc32.update(buffer, 0, nRead);
            }
            return crc32.getValue();
        } catch (Exception e) {
            Log.e(TAG, "Cannot calculate CRC32 of " + fileUriPath);
            return -1;
        }
    }

    /**
     * Chooses how to fingerprint a ROM from its name: for a .zip or .7z the CRC of the single ROM
     * inside is used, otherwise the CRC of the whole file. The test is case-insensitive, so
     * "GAME.ZIP" is treated as a zip.
     */
    public static long getFileCrc(Activity activity, String fileName, String fileUriPath) {
        long fileCrc;
        if (fileName.toLowerCase().endsWith(".zip")) {
            fileCrc = getFileCrcZip(activity, fileUriPath);
        } else if (fileName.toLowerCase().endsWith(".7z")) {
            fileCrc = getFileCrcSevenZip(activity, fileUriPath);
        } else {
            fileCrc = getFileCrc(activity, fileUriPath);
        }

        // When no real CRC is available, for instance an archive holding zero or several ROMs, a
        // substitute is built from the CRC32 of the URI string shifted into the upper 32 bits. A
        // URI hashing to 0x1234ABCD gives 0x1234ABCD00000000, which cannot equal a real CRC
        // because those fit in the low 32 bits.
        if (fileCrc == -1) {
            byte[] byteUri = fileUriPath.getBytes();
            Checksum chk = new CRC32();
            chk.update(byteUri, 0, byteUri.length);
            fileCrc = (chk.getValue() << 32);
        }

        return fileCrc;
    }

    /**
     * Returns the stored CRC of the only ROM entry in a 7z archive, or -1 when there is none, when
     * there are two or more, or on any error. The CRC is read from the archive's entry metadata,
     * so nothing is decompressed.
     */
    private static long getFileCrcSevenZip(Activity activity, String zipUriPath) {
        long fileCrc = -1;
        Uri zipUri = Uri.parse(zipUriPath);

        int count = 0;
        // SevenZFile needs a seekable channel, so the URI is opened as a file descriptor rather
        // than as a plain input stream.
        try (ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(zipUri, "r");
             FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
             SevenZFile sevenZFile = new SevenZFile(fileInputStream.getChannel())) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                if (hasValidSegaClassicRomExtension(entry.getName())) {
                    count++;
                    if (count == 2) {
                        //WE FOUND MORE THAN ONE ROM INSIDE ZIP FILE! WE CANNOT RESOLVE THE ZIP CRC
                        fileCrc = -1;
                        break;
                    }

                    fileCrc = (entry.getCrcValue());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error accessing to content of zip file", e);
        }
        return fileCrc;
    }

    /**
     * Zip counterpart of getFileCrcSevenZip: exactly one ROM entry yields its CRC, while none, two
     * or more, or an error yield -1.
     */
    private static long getFileCrcZip(Activity activity, String zipUriPath) {
        Log.i(TAG, "Getting CRC32 OF FILE " + zipUriPath);
        long fileCrc = -1;
        int count = 0;
        try (ZipInputStream zipInputStream = new ZipInputStream(activity.getContentResolver().openInputStream(Uri.parse(zipUriPath)))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (hasValidSegaClassicRomExtension(zipEntry.getName())) {
                    count++;
                    if (count == 2) {
                        //WE FOUND MORE THAN ONE ROM INSIDE ZIP FILE! WE CANNOT RESOLVE THE ZIP CRC
                        fileCrc = -1;
                        break;
                    }
                    fileCrc = (zipEntry.getCrc());
                    // ZipInputStream reports -1 for an entry's CRC when the local header does not
                    // carry it, as with streamed entries, so the entry's data is read and
                    // checksummed here instead.
                    if (fileCrc == -1) {
                        CRC32 crc32 = new CRC32();
                        int nRead;
                        byte[] tmpBuf = new byte[2048];
                        while ((nRead = zipInputStream.read(tmpBuf)) != -1) {
                            crc32.update(tmpBuf, 0, nRead);
                        }
                        fileCrc = crc32.getValue();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error accessing to content of zip file", e);
        }
        return fileCrc;
    }

    /**
     * Returns the provider's display name for srcUri, or null when the query returns no cursor or
     * fails.
     */
    public static String getFilenameFromUri(Activity activity, Uri srcUri) {
        String rFileName;
        try {
            Cursor returnCursor = activity.getContentResolver().query(srcUri, null, null, null, null);
            if (returnCursor == null)
                return null;
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            rFileName = returnCursor.getString(nameIndex);
            returnCursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Error getting filename from URI");
            rFileName = null;
        }

        return rFileName;
    }

    /**
     * Builds a new mutable list on every call, so callers such as
     * getListValidRomExtensionsWithZips can append to it without changing later results.
     * Extensions are lowercase and have no leading dot.
     */
    public static List<String> getListValidRomExtensions() {
        List<String> validExtensions = new ArrayList<>();
        validExtensions.add("smd");
        validExtensions.add("md");
        validExtensions.add("bin");
        validExtensions.add("sms");
        validExtensions.add("32x");
        validExtensions.add("gg");

        return validExtensions;
    }

    /**
     * Same list as getListValidRomExtensions plus the two archive types that getFileCrc can look
     * inside.
     */
    public static List<String> getListValidRomExtensionsWithZips() {
        List<String> validExtensions = getListValidRomExtensions();
        validExtensions.add("zip");
        validExtensions.add("7z");
        return validExtensions;
    }

    /**
     * Case-insensitive test on the text after the last dot, so "Sonic.MD" passes and "Sonic.zip"
     * or a name with no extension fails. It accepts the same six extensions as
     * getListValidRomExtensions.
     */
    public static boolean hasValidSegaClassicRomExtension(String romName) {
        boolean retVal = false;

        String extension = FilenameUtils.getExtension(romName).toLowerCase();

        if (extension.equals("md") || extension.equals("smd") || extension.equals("sms") || extension.equals("32x") || extension.equals("gg") || extension.equals("bin"))
            retVal = true;

        return retVal;
    }

    /**
     * Downloads urls into dstFile and decodes the saved file into a Bitmap. Returns null when the
     * URL cannot be fetched or the data does not decode as an image.
     */
    public static Bitmap imageDownload(String urls, File dstFile) {
        Bitmap myBitmap = null;
        URL url;

        Log.i(TAG, "Downloading from " + urls + " to file " + dstFile.getAbsolutePath());
        try {
            url = new URL(urls);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            try (InputStream input = urlConnection.getInputStream();
                 OutputStream output = new FileOutputStream(dstFile)) {
                byte[] data = new byte[8192];
                int count;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            } finally {
                urlConnection.disconnect();
            }

            myBitmap = BitmapFactory.decodeFile(dstFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Log.w(TAG, "URL " + urls + " not found");
        } catch (IOException e) {
            Log.e(TAG, "Error downloading boxart", e);
            // A download cut partway leaves no partial image behind.
            dstFile.delete();
        }
        return myBitmap;
    }

    /**
     * Builds the download URL as baseUrl + "/" + romName, so a base of "base" and name "Sonic.png"
     * fetch "base/Sonic.png". A null dstFile or a null or empty base URL returns null without any
     * network access.
     */
    public static Bitmap imageDownload(String baseUrl, String romName, File dstFile) {
        if (dstFile == null) {
            Log.i(TAG, "imageDownload - null file argument");
            return null;
        }
        if (baseUrl != null && !baseUrl.equals("")) {
            String combinedUrl = baseUrl + "/" + romName;
            return imageDownload(combinedUrl, dstFile);
        }
        return null;
    }

    /**
     * Brings the database entries for one ROM folder in line with storage: it records the folder's
     * modification time, drops entries whose document is gone, then scans the tree and inserts new
     * ROMs or replaces ones whose content changed. It is synchronized on the class, so two
     * refreshes cannot interleave their database writes.
     */
    public synchronized static void refreshRomFolder(Activity activity, ScopedStorageDB.RomFolder folder) {
        Log.i(TAG, "refreshRomFolder " + folder.uri);
        ScopedStorageDB ssdb = new ScopedStorageDB(activity);
        DocumentFile folderDoc = DocumentFile.fromTreeUri(activity, Uri.parse(folder.uri));
        List<ScopedStorageDB.RomFile> fileList = new ArrayList<>();

        //Update folder last modified
        ssdb.updateRomFolder(folder.id, folderDoc.lastModified());

        //Remove files from db that no longer exists
        List<ScopedStorageDB.RomFile> dbFileList = ssdb.getRomFileList(folder.id);
        for (ScopedStorageDB.RomFile rf : dbFileList) {
            try {
                DocumentFile doc = DocumentFile.fromSingleUri(activity, Uri.parse(rf.uri));
                // Each stored URI is checked on its own, so a removed file disappears from the DB
                // even if it sat in a subfolder; an error on one entry is logged and the rest are
                // still checked.
                if (!doc.exists()) {
                    Log.i(TAG, "URI " + rf.uri + " not present anymore on storage. Remove it");
                    ssdb.deleteRomFile(rf.id);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error removing rom file from DB", e);
            }
        }

        fileList = scanDir(activity, folderDoc, fileList);

        for (ScopedStorageDB.RomFile rf : fileList) {
            ScopedStorageDB.RomFile dbFile = ssdb.getRomFileByUri(rf.uri);
            if (dbFile == null) {
                long crc = getFileCrc(activity, rf.name, rf.uri);
                ssdb.insertRomFile(rf.uri, rf.name, folder.id, false, crc, rf.lastModified);
            } else {
                // A changed modification time alone does not replace the row; the CRC is
                // recomputed and the entry is deleted and reinserted only when it differs, so a
                // touched but unchanged file keeps its row.
                if (dbFile.lastModified != rf.lastModified) {
                    Log.i(TAG, "Found different lastModified value for uri " + rf.uri);
                    long crc = getFileCrc(activity, rf.name, rf.uri);
                    if (crc != dbFile.crc32) {
                        Log.i(TAG, "Found different CRC for uri " + rf.uri);
                        ssdb.deleteRomFile(dbFile.id);
                        ssdb.insertRomFile(rf.uri, rf.name, folder.id, false, crc, rf.lastModified);
                    }
                }
            }
        }
    }

    /**
     * Looks for a ROM by exact name in each folder registered in ScopedStorageDB, in list order,
     * and returns a copy of the first match placed in destDir, which is then pruned by cleanDir. A
     * null argument returns null at once; no match shows a long toast and returns null.
     */
    public static File resolveFileFromAccessibleFolders(Activity activity, String fileName, String destDir) {
        if (fileName == null || destDir == null)
            return null;
        ScopedStorageDB ssdb = new ScopedStorageDB(activity);
        List<ScopedStorageDB.RomFolder> romFolderList = ssdb.getRomFolderList();
        for (ScopedStorageDB.RomFolder rf : romFolderList) {
            File rFile = searchFileIntoFolder(activity, Uri.parse(rf.uri), fileName, destDir);
            if (rFile != null)
                return rFile;
        }
        Toast.makeText(activity, "Rom not found on accessible folders! Please add the folder of this rom with advanced - manage rom folders tool", Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Walks a document tree depth-first and appends every ROM or archive file to fileList, which
     * is shared across the recursion and returned. Names starting with a dot are skipped, and the
     * break keeps each file from being added more than once.
     */
    private static List<ScopedStorageDB.RomFile> scanDir(Activity activity, DocumentFile folderDoc, List<ScopedStorageDB.RomFile> fileList) {
        if (folderDoc == null)
            return fileList;

        Log.i(TAG, "Scanning folder " + folderDoc.getUri());

        for (DocumentFile doc : folderDoc.listFiles()) {
            if (doc.isDirectory())
                fileList = scanDir(activity, doc, fileList);
            else if (doc.getName() != null) {
                String fileName = doc.getName().toLowerCase();
                for (String currVaildExt : getListValidRomExtensionsWithZips()) {
                    // The extension match is done on the lowercased name with the dot included, so
                    // "GAME.SMD" is accepted but a file named just "smd" is not.
                    if (!fileName.startsWith(".") && fileName.endsWith("." + currVaildExt)) {
                        ScopedStorageDB.RomFile newRomFile = new ScopedStorageDB.RomFile();
                        newRomFile.name = doc.getName();
                        newRomFile.uri = doc.getUri().toString();
                        newRomFile.lastModified = doc.lastModified();
                        fileList.add(newRomFile);
                        break;
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Depth-first search of a tree URI for a document whose name equals fileName exactly, case
     * included. The first match found is copied into destDir via copyFileUriToDirAndClean and
     * returned; a missing folder or no match gives null.
     */
    private static File searchFileIntoFolder(Activity activity, Uri folderUri, String fileName, String destDir) {
        DocumentFile folderDoc = DocumentFile.fromTreeUri(activity, folderUri);
        if (folderDoc == null)
            return null;
        if (!folderDoc.exists())
            return null;

        for (DocumentFile doc : folderDoc.listFiles()) {
            if (doc.isDirectory()) {
                File rFile = searchFileIntoFolder(activity, doc.getUri(), fileName, destDir);
                if (rFile != null)
                    return rFile;
            } else if (doc.getName().equals(fileName)) {
                Log.i(TAG, "ROM found on accessible ones!");
                return copyFileUriToDirAndClean(activity, doc.getUri(), destDir);
            }
        }
        return null;
    }

    /**
     * Unzip a 7z file to temp dir
     *
     * @param activity activity generating the call
     * @param destDir  dir to extract to
     * @param uri     uri of 7z to unzip
     * @return first file decompressed
     */
    public static File sevenUnzipUriSingleFileToDir(Activity activity, String destDir, Uri uri) {
        // The destination is created up front so the FileOutputStream below does not fail on a
        // missing directory.
        File tmpDestDir = new File(destDir);
        tmpDestDir.mkdirs();
        Log.i(TAG, "Decompressing 7zipped file " + uri.getPath() + " to " + destDir);

        SevenZArchiveEntry zipEntry;
        try (ParcelFileDescriptor mInputPFD = activity.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream mFileInputStream = new FileInputStream(mInputPFD.getFileDescriptor());
             SevenZFile sevenZFile = new SevenZFile(mFileInputStream.getChannel())) {
            String _fileName;
            String fileName;
            FileOutputStream output;
            byte[] buffer = new byte[1024];
            // Only the first non-directory entry is extracted and returned; any later entries in
            // the archive are ignored.
            while ((zipEntry = sevenZFile.getNextEntry()) != null) {

                if(!zipEntry.isDirectory()) {
                    _fileName = zipEntry.getName();
                    // The entry's folder part is dropped, so "roms/Sonic.md" is written as
                    // destDir/Sonic.md, replacing any file of that name.
                    fileName = FilenameUtils.getName(_fileName);
                    String newFile = tmpDestDir.getPath() + "/" + fileName;
                    output = new FileOutputStream(newFile);
                    int len = 0;
                    // SevenZFile.read reads from the entry that getNextEntry just selected and
                    // returns -1 at that entry's end.
                    while ((len = sevenZFile.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    output.close();
                    return new File(newFile);
                }
            }
            return null;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Syncs one file by name between a tree URI and a local directory. If the source lacks it, the
     * local copy is deleted; if only the source has it, it is copied down; if both exist, the one
     * with the later modification time overwrites the other. Returns false only when the tree
     * cannot be opened, since copy failures are not reported back.
     */
    public static boolean syncFile(Activity activity, Uri srcDir, String dstDir, String fileName) {
        File localFile;

        DocumentFile rsDocFolder = DocumentFile.fromTreeUri(activity, srcDir);
        if (rsDocFolder == null)
            return false;

        DocumentFile rsDocFile = rsDocFolder.findFile(fileName);
        localFile = new File(dstDir + "/" + fileName);

        if (rsDocFile == null) {
            if (localFile.exists()) {
                Log.i(TAG, "File " + fileName + " doesn't exist in source folder. Remove it from dest too");
                localFile.delete();
            }
        } else if (!localFile.exists()) {
            Log.i(TAG, "Destination file doesn't exist. Copy it from source");
            copyUriToFile(activity, rsDocFile.getUri(), dstDir + "/" + fileName);
        } else {
            // Equal timestamps mean nothing is copied, so a file just written in one direction is
            // not copied back on the next sync unless its time changes.
            if (localFile.lastModified() > rsDocFile.lastModified()) {
                Log.i(TAG, "Destination file is newer than source");
                copyFileToUri(activity, localFile.getAbsolutePath(), rsDocFile.getUri());
            } else if (localFile.lastModified() < rsDocFile.lastModified()) {
                Log.i(TAG, "Destination file is older than source");
                copyUriToFile(activity, rsDocFile.getUri(), localFile.getAbsolutePath());
            } else
                Log.i(TAG, "Destination file is equal source");
        }
        return true;
    }

    /**
     * Toasts have to be shown from the UI thread, so the call is posted with runOnUiThread and
     * this method can be called from worker threads.
     */
    public static void toastUIThread(Activity activity, final String toShow, final int Length) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, toShow, Length).show();
            }
        });
    }

    /**
     * Unzip a zip file
     *
     * @param activity  activity generating the call
     * @param zipUri    zipped uri
     * @param destDir   dir to extract to
     */
    public static File unzipUriSingleFileToDir(Activity activity, Uri zipUri, String destDir) {
        // Creates destDir, then extracts only the first non-directory entry of the zip, dropping
        // its folder part and overwriting any file of the same name. Returns that file, or null
        // when the zip holds no file or an IOException occurs.
        File tmpDestDir = new File(destDir);
        tmpDestDir.mkdirs();
        Log.i(TAG, "Decompressing zipped file " + zipUri.getPath() + " to " + destDir);

        ZipEntry zipEntry;
        String createdFile = null;
        File rFile;
        try (ZipInputStream inputStream = new ZipInputStream(activity.getContentResolver().openInputStream(zipUri))) {
            byte[] buffer = new byte[1024];
            String _fileName;
            String fileName;
            FileOutputStream output;

            while ((zipEntry = inputStream.getNextEntry()) != null) {
                if(!zipEntry.isDirectory()) {
                    _fileName = zipEntry.getName();
                    fileName = FilenameUtils.getName(_fileName);
                    createdFile = tmpDestDir.getPath() + "/" + fileName;
                    output = new FileOutputStream(createdFile);
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    output.close();
                    rFile = new File(createdFile);
                    // The entry is closed before returning, and try-with-resources then closes the
                    // zip stream, so the remaining entries are never read.
                    inputStream.closeEntry();
                    return rFile;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unzip a zip file
     *
     * @param activity  activity generating the call
     * @param zipUri    zipped uri
     * @param destDir   dir to extract to
     * @return          false if error occured
     */
    public static boolean unzipUriToDir(Activity activity, Uri zipUri, String destDir) {
        // Unlike the single-file variant, every entry is extracted with its relative folders kept.
        // Returns true when the whole archive was written and false on the first IOException;
        // files already written before that stay on disk.
        File tmpDestDir = new File(destDir);
        tmpDestDir.mkdirs();
        Log.i(TAG, "Decompressing zipped file " + zipUri.getPath() + " to " + destDir);

        ZipEntry zipEntry;
        String createdFile;
        try {
            // The canonical destination path with a trailing separator is the prefix every
            // extracted file must start with. For example, an entry "../x.srm" resolves outside it
            // and aborts the extraction, and the separator stops a sibling directory such as
            // "saves2" from matching "saves".
            String destDirCanonical = tmpDestDir.getCanonicalPath() + File.separator;
            ZipInputStream inputStream = new ZipInputStream(activity.getContentResolver().openInputStream(zipUri));
            byte[] buffer = new byte[1024];
            String _fileName;
            String fileName;
            FileOutputStream output;

            while ((zipEntry = inputStream.getNextEntry()) != null) {
                if(zipEntry.isDirectory()) {
                    continue;
                }

                _fileName = zipEntry.getName();
                createdFile = tmpDestDir.getPath() + "/" + _fileName;
                File tmpFile = new File(createdFile);
                if (!tmpFile.getCanonicalPath().startsWith(destDirCanonical)) {
                    throw new IOException("Zip entry " + _fileName + " is outside of destination dir");
                }

                // FilenameUtils.getPath keeps only the folder part of the entry name, so
                // "a/b/c.srm" gives "a/b/"; those folders are created before the file is opened.
                fileName = FilenameUtils.getPath(_fileName);
                new File(tmpDestDir.getPath() + "/" + fileName).mkdirs();

                Log.i(TAG, "Dumping File " + tmpFile.getAbsolutePath());
                output = new FileOutputStream(tmpFile);
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.close();
                inputStream.closeEntry();
            }
            inputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the provider's display name for fileUri and tests whether it ends with ext after
     * lowercasing the name, so ext must be lowercase to ever match. Returns false on null
     * arguments or any query failure.
     */
    public static boolean uriHasValidExtension(Activity activity, Uri fileUri, String ext) {
        if(activity == null || fileUri == null || ext == null) {
            Log.e(TAG, "uriHasValidExtension: Invalid input parameters");
            return false;
        }

        try {
            Cursor returnCursor = activity.getContentResolver().query(fileUri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(nameIndex);
            returnCursor.close();

            if (fileName.toLowerCase().endsWith(ext)) {
                return true;
            } else return false;
        } catch (Exception e) {
            Log.e(TAG, "Error getting infos from uri " + fileUri.getPath());
            return false;
        }
    }

    /**
     * Zip a dir
     *
     * @param activity activity generating the call
     * @param zipUri   uri where to write the zipped file
     * @param dirToZip dir to zip
     * @return         false if error occured
     */
    static boolean zipDirToUri(Activity activity, Uri zipUri, String dirToZip) {
        // Writes every entry listed at the top level of dirToZip into a zip at zipUri. Entries are
        // named by file name alone and keep their modification times. The directory is created
        // first, so a missing directory produces an empty archive rather than an error.
        File saveDir = new File(dirToZip);
        saveDir.mkdirs();
        Log.i(TAG, "Compressing save dir " + saveDir.getPath());
        try (ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(activity.getContentResolver().openOutputStream(zipUri)))) {

            for (File srmFile : saveDir.listFiles()) {
                byte[] data = new byte[2048];
                int count;

                FileInputStream inputStream = new FileInputStream(srmFile.getPath());
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, data.length)) {
                    ZipEntry entry = new ZipEntry(srmFile.getName());
                    entry.setTime(srmFile.lastModified());
                    // putNextEntry closes the previous entry before starting this one, so the loop
                    // needs no explicit closeEntry call.
                    outputStream.putNextEntry(entry);
                    while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                        outputStream.write(data, 0, count);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

	/**
     * Zips multiple folders and their entire content into a single zip file.
     * This method writes directly to the provided Uri using try-with-resources to handle streaming.
     *
     * @param activity   The context to access ContentResolver.
     * @param foldersToZip   List of File objects representing the folders to zip.
     *                   Each folder's name will be used as a top-level entry in the zip.
     * @param zipUri     The Uri where the zip file will be saved.
     * @throws IOException If an I/O error occurs.
     */
    public static void zipDirsToUri(Activity activity, List<File> foldersToZip, Uri zipUri) throws IOException {
        // Closing the ZipOutputStream writes the zip's central directory, so the archive at zipUri
        // is only complete after this try block ends. Two folders with the same name that contain
        // the same relative file names would make putNextEntry fail with a ZipException on the
        // duplicate.
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(activity.getContentResolver().openOutputStream(zipUri)))) {

            for (File folder : foldersToZip) {
                // Start the recursive zipping from the top-level folder.
                // The entry name prefix will be just the folder's name (e.g. "MyFolder").
                zipFolder(zos, folder, folder.getName());
            }
        }
    }

    /**
     * Recursively adds files within a folder to a ZipOutputStream.
     *
     * @param zos       The ZipOutputStream to write to.
     * @param folder    The current folder (or subfolder) to process.
     * @param entryName The relative path to use in the zip entry (e.g. "folderName/subfolder").
     * @throws IOException If an I/O error occurs.
     */
    private static void zipFolder(ZipOutputStream zos, File folder, String entryName) throws IOException {
        // Adds each regular file under folder as entryName + "/" + name, recursing into subfolders
        // with the prefix extended. Zip entry names use '/' whatever the platform separator is,
        // and empty directories produce no entry at all.
        File[] files = folder.listFiles();
        if (files == null) {
            return; // not a directory or an I/O error occurred
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // For subdirectories, recursively append to the entry name.
                // The path becomes "folderName/subfolder/anotherFolder", etc.
                zipFolder(zos, file, entryName + "/" + file.getName());
            } else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    // Build the full entry name
                    String fullEntryName = entryName + "/" + file.getName();
                    ZipEntry entry = new ZipEntry(fullEntryName);
                    zos.putNextEntry(entry);

                    byte[] buffer = new byte[1024];
                    int len;
                    // The copy loop stops when read returns 0 or -1, after which closeEntry
                    // finishes this entry's data before the next putNextEntry.
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                }
            }
        }
    }
}
