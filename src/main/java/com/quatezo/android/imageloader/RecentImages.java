/*
 * Queries the media store for image file paths, newest first by date taken, and returns at most
 * the requested number of them.
 */
package com.quatezo.android.imageloader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class RecentImages {
    public static List<String> queryRecentImages(Context context, int maxImages) {
        List<String> paths;
        String pathColumn = MediaStore.Images.ImageColumns.DATA;
        String[] projection = {pathColumn};

        String selection = pathColumn + "<> ?";
        String[] args = {"''"};

        // Descending order puts the latest photo first, so copying rows from the start of the
        // cursor yields the most recent images.
        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";


        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, args, orderBy);
        paths = new ArrayList<String>(cursor.getCount());
        if (cursor.moveToFirst()) {
            int pathColumnIndex = cursor.getColumnIndexOrThrow(pathColumn);
            // Rows are copied until they run out or count reaches zero, so 25 matching images with
            // maxImages 10 give 10 paths.
            int count = maxImages;
            do {
                paths.add(cursor.getString(pathColumnIndex));
                count--;
            } while (cursor.moveToNext() && count > 0);
        }
        cursor.close();
        return paths;
    }
}
