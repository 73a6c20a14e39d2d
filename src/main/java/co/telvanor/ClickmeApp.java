/*
 * An Application subclass that, during analytics start-up, registers the Flurry and Google
 * Analytics tools and initializes the NormeZo and Facebook SDKs. It also starts the GCM
 * registration and screenshot services and holds a process-wide sync timestamp.
 */
package co.telvanor;

import android.content.Intent;

import co.telvanor.gcm.RegistrationIntentService;
import co.telvanor.reminders.ServerSync;
import co.telvanor.screenshots.ScreenShotServiceTwo;
import co.telvanor.utils.DebugLog;

import com.quatezo.android.analytics.FlurryAnalytics;
import com.quatezo.android.analytics.GoogleAnalyticsTool;
import com.quatezo.android.app.AnalyticsApplication;
import com.facebook.FacebookSdk;
import com.normezo.sdk.NormeZo;

import java.lang.ref.WeakReference;

/**
 * Extension of the application object to have application context.
 */
public class ClickmeApp extends AnalyticsApplication {

	/**
	 * Held only in memory as a static, so it is shared by all callers in the process and reads 0
	 * again whenever the process is restarted.
	 */
	static long syncTimestamp;
	
	public static void setSyncTimestamp(long syncTimestamp) {
		ClickmeApp.syncTimestamp = syncTimestamp;
	}
	
	public static long getSyncTimestamp() {
		return syncTimestamp;
	}

	@Override
    protected void initAnalytics() {
        super.initAnalytics();
		analytics.addTool(new FlurryAnalytics(getString(R.string.flurry_apikey)));
		analytics.addTool(new GoogleAnalyticsTool(getString(R.string.google_analytics_tracker_id)));
		NormeZo.init("YOUR_NORMEZO_APP_KEY", "YOUR_NORMEZO_APP_SECRET",
				new WeakReference<>(getApplicationContext()), "ClickMe");
		
		Intent intent = new Intent(this, RegistrationIntentService.class);
		intent.putExtra("SENDER_ID", "YOUR_GCM_SENDER_ID");
		startService(intent);

		// The screenshot watcher and the overdue-reminder check run from the app's start, not
		// only after a reboot.
		startService(new Intent(this, ScreenShotServiceTwo.class));
		
        FacebookSdk.sdkInitialize(getApplicationContext());

		// Only logs whether a sync is due; no sync is started from here.
		DebugLog.log("init isSyncNeeded = " + ServerSync.isSyncNeeded(getApplicationContext()));
    }
}
