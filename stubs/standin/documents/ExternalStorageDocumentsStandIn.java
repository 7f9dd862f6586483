/*
 * Stand-in for the phone's external-storage documents provider (the platform's
 * "com.android.externalstorage.documents", through which an app writes to a removable card whose
 * folder it was granted), which the host here does not have. It serves one volume, a real folder
 * (the card's mount point, as /storage/<volume id> on a phone), with document ids in the
 * platform's form "<volume id>:<path relative to the volume>" ("<volume id>:" for its root), and
 * answers the DocumentsContract requests the app's DocumentFile calls make, on document URIs
 * inside a granted tree: a document's or a folder's children's rows, create, rename, delete, and
 * opening a document. It is a plain ContentProvider because the host's content resolver queries
 * in the five-argument form, which the platform's DocumentsProvider refuses. Register it with
 * ContentProviderController.of(new ExternalStorageDocumentsStandIn(card)).create(AUTHORITY).
 */
package standin.documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageDocumentsStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] DEFAULT_PROJECTION = { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    private final File volume;

    /** The volume mounted at the given folder; its folder name is the volume id. */
    public ExternalStorageDocumentsStandIn(File volume) {
        this.volume = volume;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or with ".../children" the rows of a folder's entries. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // Like the platform: a missing document gives no cursor.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DEFAULT_PROJECTION);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                addRow(cursor, children[i]);
            }
        } else {
            addRow(cursor, file);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeTypeOf(fileFor(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** DocumentsContract's create, rename and delete, the document named by EXTRA_URI ("uri"). */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        try {
            File file = fileFor(uri);
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                // Only the folder type is read from the MIME type; the platform's provider also
                // adds the type's extension when the name lacks one and makes the name valid for
                // the file system, which this stub does not.
                File created = new File(file, name);
                // Like the platform, a taken name gets a counter: "a (1).txt".
                int dot = name.lastIndexOf('.');
                for (int n = 1; created.exists(); n++) {
                    created = new File(file, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot)
                            : name + " (" + n + ")");
                }
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? created.mkdir() : created.createNewFile();
                check(made, "create", created);
                out.putParcelable("uri", uriFor(uri, created));
            } else if ("android:renameDocument".equals(method)) {
                File renamed = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                check(!renamed.exists() && file.renameTo(renamed), "rename", file);
                out.putParcelable("uri", uriFor(uri, renamed));
            } else if ("android:deleteDocument".equals(method)) {
                // A folder goes only when empty: the app deletes its entries first.
                check(file.delete(), "delete", file);
            } else {
                // Any other method, such as a move, fails here, though the platform's provider
                // serves moves.
                throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    /** The file of a document URI; as on the platform, a tree URI reaches only documents in its tree. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String documentId = DocumentsContract.getDocumentId(uri);
        // Only the descent is checked here, not whether the caller holds a grant on the tree,
        // which the platform requires before it answers.
        if (DocumentsContract.isTreeUri(uri)) {
            String tree = DocumentsContract.getTreeDocumentId(uri);
            if (!documentId.equals(tree) && !documentId.startsWith(tree.endsWith(":") ? tree : tree + "/")) {
                throw new SecurityException("Document " + documentId + " is not a descendant of " + tree);
            }
        }
        int colon = documentId.indexOf(':');
        if (colon < 0 || !documentId.substring(0, colon).equals(volume.getName())) {
            throw new FileNotFoundException("No root for " + documentId);
        }
        String path = documentId.substring(colon + 1);
        File file = path.isEmpty() ? volume : new File(volume, path);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    private String idFor(File file) {
        String path = file.getAbsolutePath().substring(volume.getAbsolutePath().length());
        return volume.getName() + ":" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The URI of a new or renamed document, in the tree of the request's URI when it has one. */
    private Uri uriFor(Uri request, File file) {
        return DocumentsContract.isTreeUri(request) ? DocumentsContract.buildDocumentUriUsingTree(request, idFor(file))
                : DocumentsContract.buildDocumentUri(AUTHORITY, idFor(file));
    }

    private static void check(boolean done, String what, File file) {
        if (!done) {
            throw new IllegalStateException("Failed to " + what + " " + file);
        }
    }

    private static String mimeTypeOf(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private void addRow(MatrixCursor cursor, File file) {
        // Delete, rename and write or create are offered by kind alone, whatever the file's
        // permissions; the platform's provider offers write and create only for files it can
        // write.
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, idFor(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeTypeOf(file))
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }
}
