/*
 * Stand-in for Android's media store provider (authority "media"), which Robolectric lacks. It
 * keeps the rows it is given in memory and gives each a real file, as the media store does, under
 * the external storage root at RELATIVE_PATH/DISPLAY_NAME (its DATA), opened for writing and
 * reading. update merges values into a row; query gives the row of a row's Uri, or all the rows of
 * a collection; delete removes a row and its file. Selections are not read.
 */
package androidsystem;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(BaseColumns._ID, ++lastId);
        // Any RELATIVE_PATH is taken here, whereas the real media store throws
        // IllegalArgumentException when its top folder is not one allowed for the collection.
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File file = new File(Environment.getExternalStorageDirectory(),
                (folder == null ? "" : folder + "/") + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = ContentUris.withAppendedId(collection, lastId);
        rows.put(uri, row);
        return uri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        for (Map.Entry<Uri, ContentValues> entry : rows.entrySet()) {
            if (entry.getKey().equals(uri) || entry.getKey().toString().startsWith(uri + "/")) {
                found.add(entry.getValue());
            }
        }
        String[] columns = projection;
        if (columns == null) {
            columns = found.isEmpty() ? new String[]{BaseColumns._ID} : found.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only a row's own Uri matches here, so a collection Uri removes nothing and gives 0,
        // whereas the real media store deletes the rows the request selects.
        ContentValues row = rows.remove(uri);
        if (row == null) {
            return 0;
        }
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row;
        synchronized (this) {
            row = rows.get(uri);
        }
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            row = rows.get(uri);
        }
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
