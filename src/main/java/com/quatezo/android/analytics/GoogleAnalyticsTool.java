/*
 * Sends AnalyticsTool calls to Google Analytics through a Tracker that initialize creates from the
 * tracking id. Until that tracker exists, the activity and event methods send nothing.
 * startSession and endSession never send anything. Event starts and ends go out as event hits,
 * with the id as category and "event_start" or "event_end" as action.
 */
package com.quatezo.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsTool implements AnalyticsTool {
	/**
	 * Stays null until initialize creates it. Every sending method checks for null first.
	 */
	Tracker tracker;
	String trackingId = null;
	GoogleAnalytics googleAnalytics;
	
	public GoogleAnalyticsTool(String googleTrackingId) {
		trackingId = googleTrackingId;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void startActivity(Activity activity) {
		if(tracker != null) {
			tracker.setScreenName(activity.getTitle().toString());
			Map<String,String> extra = new HashMap<String, String>();
			extra.put("event_name", "activity_start"); 
			extra.put("event_activity_name", activity.getClass().getSimpleName());
			// The map holds only these two custom keys. It is not built through HitBuilders,
			// unlike the event hits.
			tracker.send(extra);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void initialize(Application app) {
		googleAnalytics = GoogleAnalytics.getInstance(app);
		// setLocalDispatchPeriod takes seconds, so queued hits are dispatched every 1800 seconds,
		// which is 30 minutes.
		googleAnalytics.setLocalDispatchPeriod(1800); // dispatch_period
		tracker = googleAnalytics.newTracker(trackingId);
		if(tracker != null) {
			tracker.enableExceptionReporting(true);
			tracker.enableAdvertisingIdCollection(true);
			tracker.enableAutoActivityTracking(true);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void startSession(Context context) {
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endSession(Context context) {
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endTimedEvent(String id) {
		Map<String,String> params = (new HitBuilders.EventBuilder())
				.setCategory(id)
		        .setAction("event_end")
		        .setLabel("")
		        .build();
		if(tracker != null) {
			// The hit is built even when no tracker exists. The END marker is only added right
			// before sending.
			params.put("event_start_end", "END");
			tracker.send(params);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void logEvent(String id, String name, Map<String,String> extra) {
		// A numeric name becomes the event value, so "1500" gives 1500. An empty or non-numeric
		// name such as "login" leaves the value at 0.
		long timeId = 0;
		if(name != null && name.length() > 0)
			try {
				timeId = Long.parseLong(name);
			} catch(Exception e) {
			}
		Map<String,String> params = (new HitBuilders.EventBuilder())
				.setCategory(id)
		        .setAction("event_start")
		        .setLabel("")
		        .setValue(timeId)
		        .build();
		if(tracker != null) { //report event
			if(extra != null) { //extra data added
				// This writes into the caller's map, and putAll then copies every extra entry over
				// the built fields. So an extra key that matches a built field replaces it.
				extra.put("event_start_end", "START"); 
				params.putAll(extra);
			}
			tracker.send(params);
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endActivity(Activity activity) {
		if(tracker != null) {
			tracker.setScreenName(activity.getTitle().toString());
			Map<String,String> extra = new HashMap<String, String>();
			extra.put("event_name", "activity_end"); 
			extra.put("event_activity_name", activity.getClass().getSimpleName());
			tracker.send(extra);
		}
	}
}
