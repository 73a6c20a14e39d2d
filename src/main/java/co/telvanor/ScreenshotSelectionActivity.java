/*
 * Shows the files of the screenshot directory as a grid of thumbnails, newest first, and returns
 * the path of the tapped one to the caller as a result. onCreate reads the thumbnail size and the
 * screen width, then calls loadThumbnails. loadThumbnails builds each thumbnail view on a
 * background thread and passes it to the UI thread through progress updates, which add it to the
 * grid. A tap finishes the activity with RESULT_OK and the file's absolute path.
 */
package co.telvanor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import co.telvanor.screenshots.ScreenshotObserver;

import com.quatezo.android.utils.ImageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ScreenshotSelectionActivity extends ClickMeBaseActivity{

    /**
     * Result extra key that holds the chosen file's absolute path.
     */
    public static String screenshotPathExtra = "screenshot.path";

    /**
     * Default pixel size for scaled thumbnails. onCreate replaces it with the dimension resource,
     * which getDimension returns in pixels.
     */
    float thumbnailSize = 80;
    /**
     * Filled with the default display size in onCreate, and its width sets the size of each grid
     * cell.
     */
    Point screenSize = new Point();


    File[] screenshots = null;


    /**
     * The clicked view's tag must be the File set in loadThumbnails. Its absolute path is returned
     * as the result and the activity closes.
     */
    void returnSelectedScreenshot(View v){
        Intent intent = new Intent();
        File selectedScreenshot = (File) v.getTag();
        intent.putExtra(screenshotPathExtra, selectedScreenshot.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot_selection);

        screenshots = listScreenshots();

        Resources res = getResources();
        thumbnailSize = res.getDimension(R.dimen.thumbnail_image_bitmap_size);

        // The screen size has to be read before loadThumbnails runs, because the cell size is
        // derived from its width.
        android.support.v4.hardware.display.DisplayManagerCompat.getInstance(this).getDisplay(Display.DEFAULT_DISPLAY).getSize(screenSize);
        loadThumbnails();

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_screenshot_selection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /*
        Creates a flow in the screenshots grid
     */
    void loadThumbnails(){
        // Existing children are removed first, so calling this again does not duplicate the
        // thumbnails.
        final ViewGroup gridLayout = (ViewGroup) findViewById(R.id.grid_layout);
        gridLayout.removeAllViews();

        final LayoutInflater inflater = getLayoutInflater();

        final float width = screenSize.x;
        // Each cell is a square of width / 3.2, so three fit across with room to spare. On a 1080
        // px wide screen that is 337.5, cast to 337 px.
        float minViewSize = width/3.2f; // minimum height+width of thumbnails

        // Load the thumbnails in the background and add each one to the grid as soon as it is ready
        AsyncTask<Void, View, Void> thumbnailLoader = new AsyncTask<Void, View, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The directory is listed again instead of reusing the field, so files created
                // since onCreate also appear.
                final File[] files = listScreenshots();
                if(files != null && files.length > 0) {
                    for (File screenshotFile:files) {

                        // Views are inflated without a parent, so the layout params set right
                        // after are what give each cell its size.
                        View thumbnailView =
                                inflater.inflate(R.layout.screenshot_thumbnail,
                                        null);

                        ImageView thumbnailImage = (ImageView) thumbnailView.findViewById(R.id.thumbnail_image);

                        thumbnailView.setLayoutParams(new GridLayout.LayoutParams(new ViewGroup.LayoutParams((int)minViewSize, (int)minViewSize)));

                        // The EXIF thumbnail is tried first. If that fails, the file is decoded
                        // and scaled to thumbnailSize on both sides.
                        if(!ImageUtils.setExifThumbnail(thumbnailImage, screenshotFile))
                            ImageUtils.setScaledImageFromFile(thumbnailImage, screenshotFile, (int)thumbnailSize, (int)thumbnailSize);

                        thumbnailImage.setTag(screenshotFile);

                        thumbnailImage.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                returnSelectedScreenshot(v);
                            }
                        }) ;

                        // Each finished view goes to onProgressUpdate, which runs on the UI thread
                        // and appends it, so thumbnails appear one at a time in sorted order.
                        super.publishProgress(thumbnailView);
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(View... values) {
                gridLayout.addView(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };
        thumbnailLoader.execute();
    }

    /**
     * Returns null when the directory cannot be listed and an empty array when it holds no files.
     * The loader skips the grid in both cases.
     */
    File[] listScreenshots() {
        // list the screenshots, newest first

        File directory = ScreenshotObserver.getScreenshotDirectory();
        File[] fList = directory.listFiles();

        Log.d("Scrn.SelectionActivity", "Screenshots folder list contains: "+(fList != null ? fList.length : 0)+" file(s).");


        if(fList != null && fList.length > 0) {

            // Sorts by last-modified time, newest first. The comparator computes f2 minus f1, so a
            // newer f1 gives a negative diff and sorts earlier. Returning only the sign avoids
            // narrowing the long difference to int.
            Arrays.sort(fList, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    long diff = f2.lastModified() - f1.lastModified();
                    if (diff < 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else
                        return 1;
                }
            });
        }
        return fList;

    }

}
