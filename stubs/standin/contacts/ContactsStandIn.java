/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which the host
 * here does not have: it holds the contacts a test adds, answers ContactsContract.Contacts queries
 * with their _id and lookup key, and serves each contact's vCard at
 * Contacts.CONTENT_VCARD_URI/<lookup> (the export the contacts backup reads). Register it with
 * Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {

    private final List<String[]> contacts = new ArrayList<String[]>();

    /** Adds a contact; returns its lookup key. */
    public String addContact(String name, String phone) {
        String lookup = "lookup" + (contacts.size() + 1);
        String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nTEL;TYPE=CELL:" + phone + "\r\nEND:VCARD\r\n";
        contacts.add(new String[] { lookup, vcard });
        return lookup;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike the phone's contacts provider, which filters and sorts by selection, selection
        // arguments and sort order, this stub ignores them and the URI and returns every added
        // contact.
        String[] columns = projection != null ? projection : new String[] { "_id", "lookup" };
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < contacts.size(); i++) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = "_id".equals(columns[c]) ? Long.valueOf(i + 1) : "lookup".equals(columns[c]) ? contacts.get(i)[0] : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String lookup = uri.getLastPathSegment();
        for (String[] contact : contacts) {
            if (contact[0].equals(lookup)) {
                byte[] bytes = contact[1].getBytes(StandardCharsets.UTF_8);
                try {
                    final File file = File.createTempFile("vcard", ".vcf");
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(bytes);
                    out.close();
                    // The stream reads the file directly, so closing it needs no descriptor
                    // plumbing that the host's JVM refuses.
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length) {
                        @Override
                        public FileInputStream createInputStream() throws IOException {
                            return new FileInputStream(file);
                        }
                    };
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the vCard type here, while the phone's provider reports a cursor type for
        // contact queries such as ContactsContract.Contacts.CONTENT_URI.
        return "text/x-vcard";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
