/*
 * Alternative host for the screenshot watcher, driven by start and stop actions. onCreate builds
 * the static observer and arms the Alarm chain; the start action begins watching, the stop action
 * stops it and ends the service, and onDestroy closes and clears the observer.
 */
package co.telvanor.screenshots;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quatezo.android.analytics.AnalyticsHandler;

/**
 * Service that monitors the user's screenshots so a popup is displayed when a screenshot is taken.
 * <br> Screenshot's path are monitored using {@link ScreenshotObserver} class
 * <br> Popup is shown using {@link co.telvanor.PopupScreenshotActivity} class
 */
public class ScreenshotService extends Service
{
    /**
     * Static, so it is replaced on every onCreate and set to null on destroy; it is valid only
     * between those calls.
     */
    public static ScreenshotObserver screenshotObserver = null;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        screenshotObserver = new ScreenshotObserver(this);

        AnalyticsHandler.getInstance().logEvent("screenshot_service_created", null, null);

        // Start the periodic poll
        Alarm alarm = new Alarm();
        alarm.scheduleAlarm(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("CM", "ScreenshotService onDestroy");

        if(screenshotObserver != null)
        {
            screenshotObserver.close();
            screenshotObserver = null;
            AnalyticsHandler.getInstance().logEvent("screenshot_service_terminated", null, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent == null)
        {
            Log.e("ScreenshotService", "First intent is null!");
            AnalyticsHandler.getInstance().logEvent("screenshot_service_error", "1", null);
            // A null intent comes from the system recreating the service without a pending start;
            // this path neither starts nor stops watching.
            return START_STICKY_COMPATIBILITY;
        }

        if ("ScreenshotService.intent.action.start".equals(intent.getAction()))
        {
            screenshotObserver.startWatching();
            AnalyticsHandler.getInstance().logEvent("screenshot_service_started", null, null);
        }
        else if ("ScreenshotService.intent.action.stop".equals(intent.getAction()))
        {
            AnalyticsHandler.getInstance().logEvent("screenshot_service_stopped_by_user", null, null);
            screenshotObserver.stopWatching();
            stopSelf();
        }

        // START_REDELIVER_INTENT has the system redeliver the last start intent, such as the start
        // action, if the process is killed, so watching resumes; intents with other actions leave
        // the watcher unchanged.
        return START_REDELIVER_INTENT;
    }


}
