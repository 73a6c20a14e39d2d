/*
 * Watches the public Pictures/Screenshots folder and opens the screenshot popup when a new file
 * finishes writing. The constructor builds a FileObserver for CREATE and CLOSE_WRITE events. A
 * CREATE stores the file's absolute path in capturedPath, and a later CLOSE_WRITE for that same
 * path calls showPopup, which passes the path to PopupScreenshotActivity, and then clears it. All
 * events are ignored while ScreenShotServiceTwo.isEnabled is false, and nothing is observed until
 * startWatching is called; close stops watching.
 */
package co.telvanor.screenshots;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;

import co.telvanor.PopupScreenshotActivity;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.utils.DebugLog;

import com.quatezo.android.analytics.AnalyticsHandler;

import java.io.File;

/**
 * Watch for new screenshots using {@link FileObserver} and show the popup whenever one is detected
 */
public class ScreenshotObserver
{
    Context context;
    FileObserver fileObserver = null;
    /**
     * Holds the most recently created file until its write completes; read and written only from
     * the FileObserver callback.
     */
    String capturedPath = null;

    ReminderDbManager reminderDbManager;

	ClipboardManager clipboardManager = null;

	public ScreenshotObserver(Context context)
	{
        this.context = context;

        this.clipboardManager= (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		File screenshotDirectory = getScreenshotDirectory();
        // Final copy so the anonymous FileObserver can resolve event paths against this directory.
        final File directory = screenshotDirectory;

        String monitoringPath = screenshotDirectory.getAbsolutePath() + "/";

        DebugLog.log("Screenshot monitoring path: " + monitoringPath);

        fileObserver = new FileObserver(monitoringPath, FileObserver.CREATE | FileObserver.CLOSE_WRITE) {

        /**
         * @param event The type of event which happened
         * @param path The path, relative to the main monitored file or directory, of the file or directory which triggered the event
         */
            @Override
            public void onEvent(int event, String path) {

                DebugLog.log("Event Screenshot");

                // A null path refers to the watched directory itself, so those events are skipped.
                if(ScreenShotServiceTwo.isEnabled && path != null) {

                    final File file = new File(directory, path);

                    // If a second screenshot is created before the first finishes writing,
                    // capturedPath moves to the newer file, the first one's CLOSE_WRITE no longer
                    // matches, and only the newer one opens a popup.
                    if ((event & FileObserver.CREATE) != 0) {
                        capturedPath = file.getAbsolutePath();

                        DebugLog.log("Event was captured. path = '" + capturedPath + "' CREATED");
                    } else if ((event & FileObserver.CLOSE_WRITE) != 0 && file.getAbsolutePath().equals(capturedPath)) {
                        DebugLog.log("Event was captured. path = '" + capturedPath + "' CLOSE_WRITE");

                        AnalyticsHandler.getInstance().logEvent("screenshot_detected", null, null);

                        showPopup();

                        // Cleared after the popup so a later CLOSE_WRITE on the same file without
                        // a new CREATE does not open it again.
                        capturedPath = null;
                    }
                }
            }
        };

        this.reminderDbManager = new ReminderDbManager(context);

	}

    /**
     * To get folder where screenshots are saved.
     * @return File pointing to folder where screen shots will be saved
     */
    public static File getScreenshotDirectory()
    {
    	// get the Screenshots directory

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File screenshotDirectory = new File(pictures,"Screenshots");

        return (screenshotDirectory);
    }

    void showPopup()
    {
        // Besides the service-wide isEnabled flag, the popup also needs the isLaunchUponScreenshot
        // setting read from ReminderDbManager.
        if(context != null && reminderDbManager.isLaunchUponScreenshot())
        {
            Intent i = PopupScreenshotActivity.createIntent(context, capturedPath);
            // context is typically a Service, so the activity needs a new task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
        }
    }

    public void startWatching()
    {
    	if ( fileObserver != null )
    	{
    		// Stopping first means a repeated call restarts the watch instead of starting an
    		// observer that is already running.
    		stopWatching();
    		
    		DebugLog.log("Start Watching");
    		fileObserver.startWatching();
    	}
    }
    
    public void stopWatching()
    {
        DebugLog.log("ScreenshotCaptureHandler stop()");
        fileObserver.stopWatching();
    }
    
    public void close()
    {
    	DebugLog.log("ScreenshotCaptureHandler close()");
    	stopWatching();
    }
}
