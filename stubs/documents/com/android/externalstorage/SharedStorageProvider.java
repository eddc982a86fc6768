/*
 * Stand-in for the phone's own document provider of shared storage (the system's storage
 * provider, authority com.android.externalstorage.documents), which Robolectric doesn't have.
 * It serves the folder Environment.getExternalStorageDirectory() as the volume "primary", with
 * the document ids "primary:<path below it>", and answers only what the app's pages ask of a
 * folder or file the system's picker returned: a document's row (its id, name, type and size),
 * a folder's children, a new folder or file, and a file opened for reading or writing.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SharedStorageProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String VOLUME = "primary:";
    private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE };

    @Override
    public boolean onCreate() {
        return true;
    }

    /** No caller lists the roots: the picker's answer already names the folder or file. */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        throw new FileNotFoundException("the roots aren't served here");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        MatrixCursor rows = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(rows, documentId, file);
        return rows;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        File[] children = file(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException(parentDocumentId);
        MatrixCursor rows = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (File child : children) row(rows, childId(parentDocumentId, child.getName()), child);
        return rows;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        boolean made;
        try {
            made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
        } catch (IOException e) {
            made = false;
        }
        if (!made) throw new FileNotFoundException("couldn't make " + file);
        return childId(parentDocumentId, displayName);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** A tree grants the documents below its folder. */
    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    /**
     * What a phone's resolver does between the app and the provider. Robolectric's resolver asks
     * a provider with the old form of query, which every DocumentsProvider refuses, so the host
     * registers this in the provider's place: it hands each call on the way a phone's resolver
     * would, to a SharedStorageProvider attached under the same authority.
     */
    public static final class Transport extends ContentProvider {
        private final SharedStorageProvider documents = new SharedStorageProvider();

        @Override
        public void attachInfo(Context context, ProviderInfo info) {
            documents.attachInfo(context, info);
            super.attachInfo(context, info);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("documents are made with createDocument");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("no caller deletes documents");
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("no caller updates documents");
        }
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(VOLUME)) throw new FileNotFoundException("no volume for " + documentId);
        String path = documentId.substring(VOLUME.length());
        File root = Environment.getExternalStorageDirectory();
        return path.isEmpty() ? root : new File(root, path);
    }

    private static String childId(String parentDocumentId, String name) {
        return parentDocumentId.endsWith(":") ? parentDocumentId + name : parentDocumentId + "/" + name;
    }

    private static void row(MatrixCursor rows, String documentId, File file) {
        rows.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }
}
