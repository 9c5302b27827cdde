/*
 * Checks AssetLoader against a real asset package that the test writes. readBytes returns an
 * asset's raw bytes. readLines opens the asset as a zip and returns the lines of all its entries
 * in entry order, decoded as UTF-8. Both give null for a missing asset, and readLines also gives
 * null for an archive whose entries hold no lines. zip builds archives in memory;
 * activityWithAsset stores them under assets/ in a package file and serves them through an
 * AssetManager returned by an anonymous Activity.
 */
package app.garrevio.mirrorlite.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Arguments alternate entry name and content, so an odd count throws
     * ArrayIndexOutOfBoundsException when the last name has no text.
     */
    private static byte[] zip(String... nameThenText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the end of the archive; toByteArray comes after the try, so it
        // returns a complete zip.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < nameThenText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameThenText[i]));
                out.write(nameThenText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** An activity whose assets are a package the test makes, holding book/book.zip and book/empty.zip. */
    private Activity activityWithAsset(byte[] asset) throws Exception {
        File apk = folder.newFile("assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/book/book.zip"));
            out.write(asset);
            out.putNextEntry(new ZipEntry("assets/book/empty.zip"));
            // An entry with empty content, so this archive exists but yields no lines.
            out.write(zip("none", ""));
        }
        // The no-argument constructor and addAssetPath are not in the public SDK, so they are
        // reached by reflection.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new Activity() {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void readsTheArchiveAndTheLinesOfItsEntriesInOrderAndGivesNullForNoneOrNoLines() throws Exception {
        // "one" ends with a newline and "two" does not, so the expected list shows three things:
        // no empty line after a trailing newline, a last line without a newline still counts, and
        // lines run on across entries.
        byte[] asset = zip("one", "a\u00e9\nb\n", "two", "c");
        Activity activity = activityWithAsset(asset);

        assertArrayEquals(asset, AssetLoader.readBytes(activity, "book/book.zip", null));
        assertEquals(Arrays.asList("a\u00e9", "b", "c"), AssetLoader.readLines(activity, "book/book.zip", null));
        assertNull(AssetLoader.readBytes(activity, "book/missing.zip", null));
        assertNull(AssetLoader.readLines(activity, "book/missing.zip", null));
        // An archive whose only entry is empty gives null, not an empty list.
        assertNull(AssetLoader.readLines(activity, "book/empty.zip", null));
    }
}
