package it.valrador.pizzaboyscpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import documents.LocalDocumentsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/**
 * What the tests share: the documents provider stand-in, ROM files made on the spot, and waiting
 * for the app's background work.
 */
public abstract class TestSupport {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The device: its storage provider, and a launcher that takes dynamic shortcuts. */
    @Before
    public void setUpDevice() {
        LocalDocumentsProvider.register();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)).setMaxShortcutCountPerActivity(15);
    }

    /** Runs the main looper until the condition holds, the app's threads posting to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** How many descriptors the process holds open on files under folder. */
    public static long openIn(File folder) {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            Path under = folder.toPath().toRealPath();
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(under);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A zip holding each name with its own name as content. */
    public static File zip(File file, String... names) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(name.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return file;
    }

    /** A 7z made by 7-Zip, holding z.gg (content "z.gg") with its CRC, as 7-Zip stores it for one file. */
    public static File singleSevenZip(File file) throws IOException {
        try (InputStream in = TestSupport.class.getResourceAsStream("/single.7z")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** A 7z holding each name with its own name as content. */
    public static File sevenZip(File file, String... names) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (String name : names) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    /** Delivers a picker's result to the activity, as the system does. */
    public static void pick(Activity activity, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    public static void cancelPick(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        return controller.get();
    }
}
