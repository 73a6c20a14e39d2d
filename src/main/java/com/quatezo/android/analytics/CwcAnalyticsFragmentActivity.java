/*
 * A base activity that reports its start and stop to the shared AnalyticsHandler. It also gives
 * subclasses helpers that log and end events through the handler.
 */
package com.quatezo.android.analytics;

import co.telvanor.R;

import com.quatezo.android.ui.CwcBaseFragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class CwcAnalyticsFragmentActivity extends CwcBaseFragmentActivity {
	AnalyticsHandler analytics = AnalyticsHandler.getInstance();
	
	/**
	 * Log an event without params
	 * @param id
	 * @param timeId
	 */
	protected void logEvent(String id, long timeId) {
		Map<String,String> extra = new HashMap<String, String>();
		extra.put(this.getString(R.string.event_time_default), String.valueOf(timeId));
		// The time id is passed on as the event name, with no extra map. For example, timeId 42
		// arrives as name "42", and GoogleAnalyticsTool parses that back into the event value 42.
		logEvent(id, String.valueOf(timeId), null);
	}
	
	/**
	 * Log an event
	 * @param id
	 * @param name
	 */
	protected void logEvent(String id, String name, Map<String,String> extra) {
		analytics.logEvent(id, name, extra);
	}
	
	protected void endEvent(String id) {
		analytics.endTimedEvent(id);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected void onPause () {
		super.onPause();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected void onStart () {
		super.onStart();
		// Start is reported after the superclass has started the activity. onStop reports the end
		// before the superclass stops it.
		analytics.startActivity(this);
	}
    
	/**
	 * {@inheritDoc} 
	 */
	@Override
    protected void onStop () {
		analytics.endActivity(this);
		super.onStop();
	}
}
