/*
 * Fans out analytics calls to every AnalyticsTool registered on one shared handler. getInstance
 * creates that handler on first use and returns the same one after that. addTool appends to its
 * list. Each AnalyticsTool method writes a debug line, then forwards the call to each tool in the
 * order they were added. A tool added after initialize has run does not receive that call.
 */
package com.quatezo.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class AnalyticsHandler implements AnalyticsTool {
	static AnalyticsHandler instance = null;
	/**
	 * The registered tools, kept in the order addTool appended them. Every dispatch walks this
	 * list from start to end.
	 */
	List<AnalyticsTool> tools = new Vector<AnalyticsTool>();
	
	/**
	 * Get instance.
	 */
	public static AnalyticsHandler getInstance() {
		// Only the first call creates the handler. Later calls return that same object, so tools
		// added through any caller are shared.
		if(instance == null)
			instance = new AnalyticsHandler();
		
		return instance;
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void startActivity(Activity activity) {
		Log.d("CwcAnalyticsHandler", "Analytics: onActivityStart: "+activity.toString());
		for(AnalyticsTool tool : tools)
			tool.startActivity(activity);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void initialize(Application app) {
		Log.d("CwcAnalyticsHandler", "Analytics: onCrateApp");
		for(AnalyticsTool tool : tools)
			tool.initialize(app);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void startSession(Context context) {
		Log.d("CwcAnalyticsHandler", "Analytics: onSessionStarts: "+context.toString());
		for(AnalyticsTool tool : tools)
			tool.startSession(context);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endSession(Context context) {
		// Unlike the other dispatch methods, this one writes no debug line before forwarding.
		for(AnalyticsTool tool : tools)
			tool.endSession(context);
	}
	
	/**
	 * Add an analytics tool to report to
	 * @param tool
	 */
	public void addTool(AnalyticsTool tool) {
		Log.d("CwcAnalyticsHandler", "Analytics: tool was added: "+tool.toString());
		tools.add(tool);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endTimedEvent(String id) {
		Log.d("CwcAnalyticsHandler", "Analytics: onEventEnd: '"+id);
		for(AnalyticsTool tool : tools)
			tool.endTimedEvent(id);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void logEvent(String id, String name, Map<String, String> extra) {
		// Only logEvent catches exceptions. If one tool throws, the error is logged and the tools
		// after it in the list miss this event. The other methods let the exception reach the
		// caller.
		try {
			if(extra != null)
				Log.d("CwcAnalyticsHandler", "Analytics: onEvent: '"+id+"' extra = "+extra.toString());
			else
				Log.d("CwcAnalyticsHandler", "Analytics: onEvent: '"+id);
			// The same extra map object goes to every tool. Keys one tool puts into it, such as
			// "event_value" from FlurryAnalytics, are visible to the tools after it.
			for(AnalyticsTool tool : tools)
				tool.logEvent(id, name, extra);
		} catch(Exception e) {
			e.toString();
			Log.e("CwcAnalyticsHandler", "Error while reporting on event to analytics!");
		}
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public void endActivity(Activity activity) {
		Log.d("CwcAnalyticsHandler", "Analytics: onActivityEnd: "+activity.toString());
		for(AnalyticsTool tool : tools)
			tool.endActivity(activity);
	}
}
