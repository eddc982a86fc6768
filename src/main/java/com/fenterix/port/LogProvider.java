package com.fenterix.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the log that "Share log" made (the zip, or the plain text file when the zip failed) to
 * the share target the player picks, which reads it through the grant on the share intent.
 */
public class LogProvider extends ContentProvider {
    private static final String AUTHORITY = "com.fenterix.port.logs";

    /** The name under which the share target sees the zip or the text file. */
    private static String name(boolean zip) {
        return zip ? "log.zip" : "log.txt";
    }

    static Uri uri(boolean zip) {
        return Uri.parse("content://" + AUTHORITY + "/" + name(zip));
    }

    /** Where Diag writes the file to share: the cache, which needs no permission. */
    static File file(Context c, boolean zip) {
        return new File(c.getCacheDir(), name(zip));
    }

    /** The file a URI names, or null for any other. */
    private File file(Uri u) {
        for (boolean zip : new boolean[] { true, false })
            if (uri(zip).equals(u)) return file(getContext(), zip);
        return null;
    }

    @Override public boolean onCreate() { return true; }

    /** The display name and size, the columns a share target asks for. */
    @Override public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
        File f = file(u);
        if (f == null) return null;
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row);
        return cursor;
    }

    /** Read only: the share target gets the file, never a way to change it. */
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        File f = file(u);
        if (f == null) throw new FileNotFoundException(u.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri u) {
        File f = file(u);
        if (f == null) return null;
        return f.getName().endsWith(".zip") ? "application/zip" : "text/plain";
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
