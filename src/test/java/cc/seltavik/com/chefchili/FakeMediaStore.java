/*
 * Serves files registered in the static FILES and TYPES maps as content. query returns the file
 * path in the DATA column, getType returns the registered type, openFile returns a read-only
 * descriptor, and insert, delete and update change nothing. Tests fill the maps before the app
 * resolves a Uri.
 */
package cc.seltavik.com.chefchili;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** The device's media store for tests: each Uri names a file and its type. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Static and shared by every test, so entries stay until removed. A Uri missing from TYPES
     * gives a null type.
     */
    public static final Map<Uri, File> FILES = new HashMap<>();
    public static final Map<Uri, String> TYPES = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A one-column, one-row cursor is returned whatever projection, selection or sort is asked
        // for, so a reader of DATA gets the file's absolute path.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{FILES.get(uri).getAbsolutePath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return TYPES.get(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode is requested.
        return ParcelFileDescriptor.open(FILES.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
