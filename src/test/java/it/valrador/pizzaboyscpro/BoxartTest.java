/*
 * Checks how the ROM grid gets a cover image for a single ROM, sonic.md. Each test stores download
 * settings in the default shared preferences and serves a folder of images from a local
 * BoxartServer. It then adds a ROM folder through MainActivityTest.addFolder and looks at the
 * bitmap shown in the first grid cell. A successful fetch must be cached under files/boxart, named
 * by the hex CRC-32 of the ROM content, and the icon must be decoded from that cached file. When
 * no image is fetched, the cell must show the md console drawable.
 */
package it.valrador.pizzaboyscpro;

import static it.valrador.pizzaboyscpro.MainActivityTest.IMAGE;
import static it.valrador.pizzaboyscpro.MainActivityTest.addFolder;
import static it.valrador.pizzaboyscpro.MainActivityTest.crc;
import static it.valrador.pizzaboyscpro.MainActivityTest.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import boxart.BoxartServer;
import it.valrador.pizzaboyscpro.db.BoxartDB;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BoxartTest extends TestSupport {
    /**
     * Robolectric's application context; the preferences, files directory and database paths all
     * come from it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private File images() throws Exception {
        return temp.newFolder("images");
    }

    /**
     * urlKey chooses which URL preference gets the server address: boxart_url_null for the crc32
     * and filename styles, boxart_url_md for resolve, where the catalogue row has console md.
     * commit() writes synchronously, so the values are stored before the activity starts and reads
     * them.
     */
    private void settings(boolean download, String style, String urlKey, String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("download_boxart", download)
                .putString("boxart_filename_style", style).putString(urlKey, url).commit();
    }

    /** The icon of the only ROM in the grid, after adding a folder holding sonic.md. */
    private Bitmap gridIcon() throws Exception {
        File roms = temp.newFolder();
        write(new File(roms, "sonic.md"), "sonic");
        MainActivity activity = addFolder(roms);
        // Position 0 is the only cell, because the folder holds one ROM. The cast in the next line
        // expects a BitmapDrawable both when the image was downloaded and when the placeholder is
        // shown.
        NewRomsPickerAdapter.ViewHolder holder = (NewRomsPickerAdapter.ViewHolder) grid(activity).findViewHolderForAdapterPosition(0);
        return ((android.graphics.drawable.BitmapDrawable) holder.getIvBoxart().getDrawable()).getBitmap();
    }

    private File cached() {
        // Downloaded covers are cached under the hex form of the CRC. A custom icon in
        // MainActivityTest uses the decimal form instead.
        return new File(app.getFilesDir(), "boxart/" + Long.toHexString(crc("sonic")) + ".png");
    }

    private void assertDownloaded(Bitmap icon) throws Exception {
        // The bitmap must be decoded from the cached file, not from the server. A length equal to
        // IMAGE shows that the whole file was stored.
        assertEquals(cached().getAbsolutePath(), shadowOf(icon).getCreatedFromPath());
        assertEquals(IMAGE.length(), cached().length());
    }

    @Test
    public void crc32StyleFetchesByDecimalCrcThenUsesTheCache() throws Exception {
        File images = images();
        // With the crc32 style, the server file is named by the decimal CRC, while the local cache
        // uses hex.
        Files.copy(IMAGE.toPath(), new File(images, crc("sonic") + ".png").toPath());
        try (BoxartServer server = new BoxartServer(images)) {
            settings(true, "crc32", "boxart_url_null", server.url());
            assertDownloaded(gridIcon());
            assertEquals(1, server.requests);
        }
        // The server is closed by now, so computeIcon can only succeed from the cache. The
        // directory argument must end with a slash.
        Bitmap again = Common.computeIcon(crc("sonic"), app.getFilesDir() + "/boxart/", "sonic.md",
                PreferenceManager.getDefaultSharedPreferences(app), new BoxartDB(app), null);
        assertEquals(cached().getAbsolutePath(), shadowOf(again).getCreatedFromPath());
    }

    @Test
    public void filenameStyleFetchesByRomName() throws Exception {
        File images = images();
        Files.copy(IMAGE.toPath(), new File(images, "sonic.png").toPath());
        try (BoxartServer server = new BoxartServer(images)) {
            settings(true, "filename", "boxart_url_null", server.url());
            assertDownloaded(gridIcon());
        }
    }

    @Test
    public void resolveStyleFetchesTheCatalogueNameFromTheConsoleUrl() throws Exception {
        // The result is unused. The call makes BoxartDB create boxart.db, so the file exists for
        // openDatabase with OPEN_READWRITE, which does not create one.
        new BoxartDB(app).getBoxart(0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("boxart.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("crc32", crc("sonic"));
        row.put("console", "md");
        // The catalogue name holds '&', but the server file below uses '_'. The request is
        // therefore expected to replace '&' with '_'.
        row.put("name", "Sonic&Knuckles.png");
        db.insert("boxart", null, row);
        db.close();
        File images = images();
        Files.copy(IMAGE.toPath(), new File(images, "Sonic_Knuckles.png").toPath());
        try (BoxartServer server = new BoxartServer(images)) {
            settings(true, "resolve", "boxart_url_md", server.url());
            assertDownloaded(gridIcon());
        }
    }

    @Test
    public void missingImageLeavesPlaceholderAndKindIcon() throws Exception {
        // The images folder is empty, so every request finds nothing.
        try (BoxartServer server = new BoxartServer(images())) {
            settings(true, "crc32", "boxart_url_null", server.url());
            Bitmap icon = gridIcon();
            assertEquals(R.drawable.md, shadowOf(icon).getCreatedFromResId());
            assertEquals(1, server.requests);
            // After the failed lookup, an empty cache file is expected to exist.
            assertTrue(cached().exists());
            assertEquals(0, cached().length());
        }
    }

    @Test
    public void cutDownloadLeavesPlaceholderAndKindIcon() throws Exception {
        // Raw socket on the loopback address with an ephemeral port and a backlog of one, to send
        // a broken HTTP reply by hand.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The request is read, up to 8192 bytes, before replying.
                    socket.getInputStream().read(new byte[8192]);
                    // Declares a chunked body whose first chunk is 0x3e8 = 1000 bytes long. The
                    // next line sends only 100 of them and then closes the socket, so the download
                    // ends early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".getBytes());
                    socket.getOutputStream().write(Files.readAllBytes(IMAGE.toPath()), 0, 100);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            settings(true, "crc32", "boxart_url_null", "http://127.0.0.1:" + server.getLocalPort());
            assertEquals(R.drawable.md, shadowOf(gridIcon()).getCreatedFromResId());
            // length() is 0 whether the file is missing or empty, so this only checks that no
            // image bytes were cached.
            assertEquals(0, cached().length());
        }
    }

    @Test
    public void nothingFetchedWhenDownloadIsOff() throws Exception {
        File images = images();
        Files.copy(IMAGE.toPath(), new File(images, crc("sonic") + ".png").toPath());
        try (BoxartServer server = new BoxartServer(images)) {
            // Download is switched off: the server must see no request and no cache file may
            // appear.
            settings(false, "crc32", "boxart_url_null", server.url());
            assertEquals(R.drawable.md, shadowOf(gridIcon()).getCreatedFromResId());
            assertEquals(0, server.requests);
            assertFalse(cached().exists());
        }
    }
}
