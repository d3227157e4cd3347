/*
 * Exercises Common's file helpers through document URIs from LocalDocumentsProvider: documentUri
 * stands for one file and treeUri for a folder. The helpers cover zipping and unzipping, syncing
 * by modification time, copying in both directions, searching stored ROM folders, and CRC and name
 * utilities. A MainActivity started before each test is the Context passed to every Common call.
 * Inputs are built under temp with TestSupport's write, zip and sevenZip helpers. Those helpers
 * give each archive entry its own name as content, which the later reads compare against.
 */
package it.valrador.pizzaboyscpro;

import static documents.LocalDocumentsProvider.documentUri;
import static documents.LocalDocumentsProvider.treeUri;
import static it.valrador.pizzaboyscpro.MainActivityTest.crc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.valrador.pizzaboyscpro.db.ScopedStorageDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonFilesTest extends TestSupport {
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Reads the whole file as UTF-8 text, to compare it with the expected content.
     */
    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> zipEntries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            // Collects entry names in archive order; an empty archive gives an empty list.
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        return names;
    }

    @Test
    public void zipDirsToDocuments() throws Exception {
        File save = temp.newFolder("save");
        write(new File(save, "a.sav"), "a");
        write(new File(save, "b.srm"), "b");
        File out = temp.newFile("save.zip");
        // zipDirToUri stores entries relative to the folder, without the folder's own name.
        assertTrue(Common.zipDirToUri(activity, documentUri(out), save.getAbsolutePath()));
        List<String> entries = zipEntries(out);
        // Sorted before comparing, so the check does not depend on the order the directory is
        // listed in.
        entries.sort(null);
        assertEquals(Arrays.asList("a.sav", "b.srm"), entries);

        File skinA = temp.newFolder("skinA");
        write(new File(skinA, "sub/p.png"), "p");
        File skinB = temp.newFolder("skinB");
        write(new File(skinB, "l.png"), "l");
        File outs = temp.newFile("skins.zip");
        Common.zipDirsToUri(activity, Arrays.asList(skinA, skinB), documentUri(outs));
        // zipDirsToUri puts each folder's name in front of its entries and keeps nested paths,
        // such as sub/p.png.
        assertEquals(Arrays.asList("skinA/sub/p.png", "skinB/l.png"), zipEntries(outs));
    }

    @Test
    public void unzipDocuments() throws Exception {
        File dest = new File(temp.getRoot(), "dest");
        // dest does not exist yet, so the unzip must create it and the nested sub folder.
        assertTrue(Common.unzipUriToDir(activity, documentUri(zip(temp.newFile("ok.zip"), "top.txt", "sub/inner.txt")), dest.getAbsolutePath()));
        assertEquals("sub/inner.txt", read(new File(dest, "sub/inner.txt")));
        assertEquals("top.txt", read(new File(dest, "top.txt")));

        File evilDest = new File(temp.getRoot(), "evil/dest");
        // "../escaped.txt" would resolve to evil/escaped.txt, outside evilDest. The call must
        // return false and write nothing there.
        assertFalse(Common.unzipUriToDir(activity, documentUri(zip(temp.newFile("evil.zip"), "../escaped.txt")), evilDest.getAbsolutePath()));
        assertFalse(new File(temp.getRoot(), "evil/escaped.txt").exists());

        // The directory entry "dir/" is skipped and the first file, dir/bios.bin, is taken. Its
        // path is flattened to bios.bin in dest, and other.bin is not extracted.
        File single = Common.unzipUriSingleFileToDir(activity, documentUri(zip(temp.newFile("bios.zip"), "dir/", "dir/bios.bin", "other.bin")), dest.getAbsolutePath());
        assertEquals(new File(dest, "bios.bin"), single);
        assertEquals("dir/bios.bin", read(single));

        // The 7z variant takes the destination before the URI. It also keeps only the first entry,
        // flattening x/first.md to first.md.
        File seven = Common.sevenUnzipUriSingleFileToDir(activity, dest.getAbsolutePath(), documentUri(sevenZip(temp.newFile("s.7z"), "x/first.md", "second.md")));
        assertEquals(new File(dest, "first.md"), seven);
        assertEquals("x/first.md", read(seven));
    }

    @Test
    public void syncFileFollowsTheNewerSide() throws Exception {
        File remote = temp.newFolder("remote");
        File local = temp.newFolder("local");
        Uri remoteTree = treeUri(remote);
        File remoteNewer = write(new File(remote, "r.sav"), "remote");
        File localOlder = write(new File(local, "r.sav"), "local");
        // The local r.sav is made 10 seconds older, so the remote copy must win. For l.sav the
        // remote copy is older, so the local one must win.
        localOlder.setLastModified(remoteNewer.lastModified() - 10000);
        File remoteOlder = write(new File(remote, "l.sav"), "remote");
        File localNewer = write(new File(local, "l.sav"), "local");
        remoteOlder.setLastModified(localNewer.lastModified() - 10000);
        write(new File(remote, "only-remote.sav"), "remote");
        write(new File(local, "only-local.sav"), "local");

        for (String name : new String[]{"r.sav", "l.sav", "only-remote.sav", "only-local.sav"})
            assertTrue(Common.syncFile(activity, remoteTree, local.getAbsolutePath(), name));
        assertEquals("remote", read(new File(local, "r.sav")));
        assertEquals("local", read(new File(remote, "l.sav")));
        assertEquals("remote", read(new File(local, "only-remote.sav")));
        // only-local.sav is expected to be gone after syncing against a remote that lacks it.
        assertFalse(new File(local, "only-local.sav").exists());
    }

    @Test
    public void copiesBetweenFilesAndDocuments() throws Exception {
        File save = temp.newFolder("save");
        write(new File(save, "game.sav"), "game");
        write(new File(save, "skip.txt"), "skip");
        File tree = temp.newFolder("tree");
        write(new File(tree, "game.sav"), "old");
        write(new File(save, "new.sav"), "new");
        // Only names ending in .sav are copied, and an existing game.sav ("old") is overwritten. A
        // missing source folder makes the call return false.
        assertTrue(Common.copyDirToTreeUri(activity, save.getAbsolutePath(), treeUri(tree), ".sav"));
        assertEquals("game", read(new File(tree, "game.sav")));
        assertEquals("new", read(new File(tree, "new.sav")));
        assertFalse(new File(tree, "skip.txt").exists());
        assertFalse(Common.copyDirToTreeUri(activity, new File(temp.getRoot(), "missing").getAbsolutePath(), treeUri(tree), ".sav"));

        File copy = new File(temp.getRoot(), "copy");
        // The copy folder does not exist beforehand, so copyUriToDir must create it.
        Common.copyUriToDir(activity, treeUri(tree), copy.getAbsolutePath());
        assertEquals("game", read(new File(copy, "game.sav")));
        assertEquals("new", read(new File(copy, "new.sav")));

        // The missing parents deep/x must be created for the target file.
        Common.copyUriToFile(activity, documentUri(new File(tree, "game.sav")), new File(temp.getRoot(), "deep/x/game.sav").getAbsolutePath());
        assertEquals("game", read(new File(temp.getRoot(), "deep/x/game.sav")));

        // The target starts with longer content. Reading back exactly "game" proves the old tail
        // was cut off rather than left after the new bytes.
        File target = write(new File(temp.getRoot(), "target.sav"), "longer old content");
        assertTrue(Common.copyFileToUri(activity, new File(save, "game.sav").getAbsolutePath(), documentUri(target)));
        assertEquals("game", read(target));

        File other = write(new File(temp.getRoot(), "other.sav"), "");
        Common.copyFileUriToFileUri(activity, documentUri(new File(tree, "new.sav")), documentUri(other));
        assertEquals("new", read(other));
    }

    @Test
    public void resolveRomByNameInStoredFolders() throws Exception {
        File roms = temp.newFolder("roms");
        write(new File(roms, "deep/inside/wanted.md"), "wanted");
        // Registers the folder as a stored ROM folder. The search must go down into deep/inside to
        // find the file.
        new ScopedStorageDB(activity).insertRomFolder(treeUri(roms).toString());
        String tempDir = new File(activity.getFilesDir(), "temp").getAbsolutePath() + "/";

        File found = Common.resolveFileFromAccessibleFolders(activity, "wanted.md", tempDir);
        // The found ROM is copied into tempDir under its bare name.
        assertEquals(new File(tempDir, "wanted.md").getAbsolutePath(), found.getAbsolutePath());
        assertEquals("wanted", read(found));

        assertNull(Common.resolveFileFromAccessibleFolders(activity, "missing.md", tempDir));
        // When no stored folder holds the name, the result is null and a toast reports it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Rom not found on accessible folders"));
    }

    @Test
    public void checksumsAndNames() throws Exception {
        File plain = write(new File(temp.getRoot(), "Game.MD"), "game");
        Uri plainUri = documentUri(plain);
        assertEquals(crc("game"), Common.getFileCRC32(activity, plainUri.toString()));
        // getFileCRC32 returns the unsigned value as a long. getCRC32FromFilename returns it cast
        // to int, and both give -1 when the file is missing.
        assertEquals((int) crc("game"), Common.getCRC32FromFilename(plain.getAbsolutePath()));
        assertEquals(-1, Common.getCRC32FromFilename(new File(temp.getRoot(), "none").getAbsolutePath()));
        assertEquals(-1, Common.getFileCRC32(activity, documentUri(new File(temp.getRoot(), "none")).toString()));

        assertEquals(crc("game"), Common.getFileCrc(activity, "Game.MD", plainUri.toString()));
        // Only the a.gg entry is hashed; readme.txt is skipped because its extension is not a ROM
        // one.
        assertEquals(crc("a.gg"), Common.getFileCrc(activity, "a.zip", documentUri(zip(temp.newFile("a.zip"), "readme.txt", "a.gg")).toString()));
        // The expected value is fixed by the archive that singleSevenZip writes.
        assertEquals(0xee7ffd95L, Common.getFileCrc(activity, "s.7z", documentUri(singleSevenZip(new File(temp.getRoot(), "s.7z"))).toString()));
        String twoUri = documentUri(zip(temp.newFile("two.zip"), "a.md", "b.md")).toString();
        CRC32 uriHash = new CRC32();
        uriHash.update(twoUri.getBytes());
        // A zip with two ROM entries yields the CRC-32 of its URI string shifted into the upper 32
        // bits, with the lower half zero. For example, a URI hash of 0x12345678 gives
        // 0x1234567800000000.
        assertEquals(uriHash.getValue() << 32, Common.getFileCrc(activity, "two.zip", twoUri));

        // Two uppercase digits per byte, with leading zeros kept: 0 gives "00" and 0xA0 gives
        // "A0".
        assertEquals("00FFA07F", Common.bytesToHex(new byte[]{0, (byte) 0xFF, (byte) 0xA0, 0x7F}));
        // The extension check ignores case, so Game.MD matches ".md". A null URI gives false.
        assertTrue(Common.uriHasValidExtension(activity, plainUri, ".md"));
        assertFalse(Common.uriHasValidExtension(activity, plainUri, ".sms"));
        assertFalse(Common.uriHasValidExtension(activity, null, ".md"));
        assertEquals("Game.MD", Common.getFilenameFromUri(activity, plainUri));
        // The exact order of the extension list is part of the expected result.
        assertArrayEquals(new String[]{"smd", "md", "bin", "sms", "32x", "gg", "zip", "7z"}, Common.getListValidRomExtensionsWithZips().toArray());
    }
}
