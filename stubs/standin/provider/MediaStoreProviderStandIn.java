// Stand-in for the images part of the device's media store, which Robolectric lacks (see the class comment).
package standin.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

/**
 * Stand-in, not part of Android: the images of the device's media store (authority media) that
 * the photo pickers and the recent-pictures strips read, content://media/external/images/media
 * with the columns _data (the file's path) and datetaken. A file handed to the media scanner, as
 * Android does with a camera's output file, becomes a new row dated by its last change, like on a
 * device. A test or the start command registers it with
 * Robolectric.setupContentProvider(MediaStoreProviderStandIn.class, MediaStore.AUTHORITY); a
 * picture on the device is a row inserted into MediaStore.Images.Media.EXTERNAL_CONTENT_URI.
 */
public class MediaStoreProviderStandIn extends TableProvider {

    @Override
    protected String[] schema() {
        // Only these three columns exist, so asking for another media store column such as
        // mime_type fails here, unlike on a device.
        return new String[] {"CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, datetaken INTEGER)"};
    }

    /** content://media/external/images/media, and /id after it, is the images table and its row. */
    private static Uri images(Uri uri) {
        List<String> path = uri.getPathSegments();
        Uri.Builder table = uri.buildUpon().path("images");
        if (path.size() > 3) {
            table.appendPath(path.get(3));
        }
        return table.build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(images(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, ContentUris.parseId(super.insert(images(uri), values)));
    }

    /** The scanner's scan_file: the file at arg becomes a row; its content uri is handed back. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method name is treated as a file scan and the extras are ignored, unlike the
        // device's media provider, which handles many methods.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, arg);
        values.put(MediaStore.Images.Media.DATE_TAKEN, new File(arg).lastModified());
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        return out;
    }
}
