/*
 * An Application base that gets the shared AnalyticsHandler during onCreate and initializes it
 * with itself.
 */
package com.quatezo.android.app;

import android.app.Application;

import com.quatezo.android.analytics.AnalyticsHandler;

public class AnalyticsApplication extends Application {
	protected AnalyticsHandler analytics = null;
	
	protected void initAnalytics() {	
		analytics =  AnalyticsHandler.getInstance();
	}	
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before initialize, so an override can add tools to the handler, and those
		// tools are then initialized.
		initAnalytics();
		analytics.initialize(this);
	}
}
