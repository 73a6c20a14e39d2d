package com.quatezo.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * The contract each analytics backend implements so AnalyticsHandler can forward application,
 * session, activity and event calls to it. In logEvent, the name and the extra map may be null.
 */
public interface AnalyticsTool {

	public abstract void startActivity(Activity activity);

	public abstract void initialize(Application application);

	public abstract void startSession(Context context);

	public abstract void endSession(Context context);

	public abstract void endTimedEvent(String id);

	public abstract void logEvent(String id, String name,
			Map<String, String> extra);

	public abstract void endActivity(Activity activity);
}
