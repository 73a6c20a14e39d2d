/*
 * Maps the AnalyticsTool calls onto the Flurry agent's static API. initialize builds the agent
 * with the key given to the constructor. Activity start and end are reported to Flurry as session
 * start and end, the same as startSession and endSession.
 */
package com.quatezo.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryAnalytics implements AnalyticsTool {
	String apiKey = null;
	
	public FlurryAnalytics(String flurryApiKey) {
		apiKey = flurryApiKey;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void startActivity(Activity activity) {
		FlurryAgent.onStartSession(activity);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void initialize(Application app) {
		new FlurryAgent.Builder()
				.withLogEnabled(false)
				.build(app, apiKey);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void startSession(Context context) {
		FlurryAgent.onStartSession(context);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endTimedEvent(String id) {
		FlurryAgent.endTimedEvent(id);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void logEvent(String id, String name, Map<String,String> extra) {
		// The name is written into the caller's own map under "event_value". For example, id
		// "buy", name "7" and {a=1} send {a=1, event_value=7}. When the map is null, the name is
		// dropped and only the id is logged.
		if(extra != null) {
			if(name != null)
				extra.put("event_value", name);
			FlurryAgent.logEvent(id, extra);
		} else {
			FlurryAgent.logEvent(id);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endActivity(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}
}
