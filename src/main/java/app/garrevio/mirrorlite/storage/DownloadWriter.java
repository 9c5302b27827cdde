/*
 * Copies a local file into the shared Downloads folder. saveToDownloads picks the output stream by
 * API level. Above Android Q (API 29) it uses openDownloadStream, which goes through MediaStore
 * and reuses an entry with the same name if one exists; on Q and below it writes a plain file in
 * the public Downloads directory. It then copies the source in 1 KB chunks. Any failure is printed
 * and otherwise ignored, and a null stream means nothing is copied.
 */
package app.garrevio.mirrorlite.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DownloadWriter {

    public static void saveToDownloads(Context context, File srcFile) {
        FileOutputStream fos = null;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            fos = openDownloadStream(context, srcFile.getName());
        else
            fos = openLegacyDownloadStream(srcFile.getName());
        if(fos != null) {
            // Putting fos in the try-with-resources closes it together with the input stream,
            // however the copy ends.
            try (FileOutputStream out = fos; FileInputStream fis = new FileInputStream(srcFile)) {
                byte[] buf = new byte[1024];
                int len;
                // FileInputStream.read waits for at least one byte or end of file, so with a
                // non-empty buffer this loop stops only at end of file (-1).
                while ((len = fis.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static FileOutputStream openLegacyDownloadStream(String fileName) {
        // FileOutputStream truncates and overwrites an existing file of the same name; if the file
        // cannot be opened, null is returned.
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        final File dir = new File(directory);
        File file = new File(dir, fileName);
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static FileOutputStream openDownloadStream(Context context, String fileName) {
        // The version check repeats the caller's, so a direct call on Q or below returns null.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // Every entry is given the SQLite database MIME type, whatever the file name.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.sqlite3");
            // DATE_ADDED is in seconds, hence the division of the millisecond clock.
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            final String[] projection = {MediaStore.Downloads._ID};
            final String selection = MediaStore.Downloads.RELATIVE_PATH + "=?" + " AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            // The stored RELATIVE_PATH ends with a separator, so the query appends one; it matches
            // Download/ plus the exact display name.
            final String[] selectionArgs = {Environment.DIRECTORY_DOWNLOADS + File.separator, fileName};
            FileOutputStream fos = null;
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

            if (cursor == null) {
                // Query failed; insert a new entry
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                try {
                    fos = (FileOutputStream) resolver.openOutputStream(uri);
                    return fos;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (cursor.getCount() <= 0) {
                // File doesn't exist; insert it
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                try {
                    fos = (FileOutputStream) resolver.openOutputStream(uri);
                    cursor.close();
                    return fos;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Set the cursor to the existing file
                if (cursor.moveToFirst()) {
                    // Derive the Content URI for the existing media item
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                    Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                    // The same values are written onto the found row, refreshing its date and
                    // type; the stream is opened only when a row was actually updated.
                    int updatedRows = resolver.update(uri, values, null, null);
                    resolver.refresh(uri, null, null);
                    if (updatedRows != 0) {
                        try {
                            // "wt" truncates, so a shorter file leaves none of the old bytes.
                            fos = (FileOutputStream) resolver.openOutputStream(uri, "wt");
                            cursor.close();
                            return fos;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    try {
                        fos = (FileOutputStream) resolver.openOutputStream(uri);
                        cursor.close();
                        return fos;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when no stream was opened, so any cursor still open is closed here before
            // null is returned.
            if(cursor != null)
                cursor.close();
        }
        return null;
    }
}
