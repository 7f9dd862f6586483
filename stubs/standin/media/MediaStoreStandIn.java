/*
 * Stand-in for the phone's media provider (authority "media", MediaStore.Images.Media rows), which
 * the host here does not have: rows inserted through the ContentResolver are kept in an in-memory
 * SQLite table (an insert notifies the resolver's observers, as the platform's provider does) and queries (selection, arguments, order) run against it; a thumbnail request opens
 * the row's image file, which the platform's thumbnail loader decodes at its size. Register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_display_name TEXT,"
                + " _display_name TEXT, _size INTEGER, _data TEXT, datetaken INTEGER, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI's id is ignored, so a query on one item's URI returns every matching row, where
        // the platform's provider limits it to that item.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("images", selection, selectionArgs);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        Cursor row = db.query("images", new String[] {"_data"}, "_id=?",
                new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        try {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(file, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } finally {
            row.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // One fixed directory type for every URI, where the platform answers an item's URI with
        // that item's MIME type.
        return "vnd.android.cursor.dir/image";
    }
}
