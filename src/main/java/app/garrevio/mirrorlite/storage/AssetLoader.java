/*
 * Loads a packaged asset fully into memory, then can read those bytes as a zip archive and collect
 * the text lines of its file entries as UTF-8. readLines builds on readBytes, so to the caller a
 * missing asset and a damaged archive both appear as null.
 */
package app.garrevio.mirrorlite.storage;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the app's zipped content assets. The path is passed whole, suffix included. Both reads
 * give null when the asset can't be read, and hold no state, so any thread may call them.
 */
public class AssetLoader {

    public static byte[] readBytes(Activity activity, String assetPath, ArrayList<String> stringTable) {
        // The asset stream is closed by try-with-resources even when a read fails.
        try (InputStream inputStream = activity.getAssets().open(assetPath)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Reads 8192-byte chunks into a growing buffer until read returns -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Lines of every file entry of the archive, in entry order. An archive with no lines gives
     * null, as an unreadable one does.
     */
    public static ArrayList<String> readLines(Activity activity, String assetPath, ArrayList<String> stringTable) {
        byte[] bytes = readBytes(activity, assetPath, stringTable);
        if (bytes == null) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            // Directory entries hold no data and are skipped; file entries are read in archive
            // order.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // The reader ends at the end of the entry; it is not closed, so the archive stays open.
                BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines of all entries are joined into one list: entries of 3 and 2 lines give
                    // 5 lines.
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return lines.isEmpty() ? null : lines;
    }

    public static int charCode(char c) {
        // Widens the char to its UTF-16 code unit value, so 'A' gives 65.
        return c;
    }
}
