// Stand-in base of the device calendar and contacts providers, which Robolectric lacks (see the class comment).
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in, not part of Android: the base of the device-provider stand-ins (calendar, contacts)
 * that the tests and the start command register, since Robolectric has no such providers. Each
 * keeps its rows in its own in-memory SQLite database: content://authority/table reads and writes
 * the table the first path segment names, content://authority/table/id the row with that _id.
 */
public abstract class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** The CREATE statements of this provider's tables and views. */
    protected abstract String[] schema();

    /** The table or view that a query on this table reads; a view can add joined columns. */
    protected String readTable(String table) {
        return table;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        return db.query(readTable(path.get(0)), projection, where(path, selection),
                args(path, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        return db.update(path.get(0), values, where(path, selection), args(path, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        return db.delete(path.get(0), where(path, selection), args(path, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Null for every uri, where the device's calendar and contacts providers report a MIME
        // type for their tables and rows.
        return null;
    }

    private static String where(List<String> path, String selection) {
        if (path.size() < 2) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(List<String> path, String[] selectionArgs) {
        if (path.size() < 2) {
            return selectionArgs;
        }
        String[] id = {path.get(1)};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }
}
