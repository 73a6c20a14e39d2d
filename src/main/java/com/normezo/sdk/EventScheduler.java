package com.normezo.sdk;

import android.app.Activity;
import android.os.Process;
import android.util.SparseArray;

import com.normezo.sdk.RuleData.Condition;
import com.normezo.sdk.RuleData.RuleParam;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @hide
 *
 */
final class EventScheduler implements Runnable, Comparator {
	
	/**
	 * an event that is queued and matched against the rule steps
	 */
	
	static interface TimedEvent<K> {
		long getTime();

		byte getKind();
	}
	
	private LinkedBlockingQueue<TimedEvent<?>> eventQueue; 
	private volatile boolean eventInFlight;
	private ScheduledExecutorService executor;
	private ScheduledExecutorService delayedExecutor;
	private TrackedObject<Activity> activity;
	private TrackedObject<NormeZoFragment> fragment;
	private Object activityLock;
	private Object fragmentLock;	
	private ConcurrentMap<NormeZoEventTypes, List<Rule>> ruleMap;
	private Future<Runnable> pendingFuture;
	private volatile boolean ready;
	private Map<NormeZoEventTypes, SparseArray<Set<NormeZoEventTypes>>> followUps;
	private String sdkKey; 
	
	/**
	 * Reports every rule of the given event type with the given status
	 * and removes them from the rule map
	 * 
	 * @param eventType the event type whose rules are dropped
	 * @param flags the status reported for each rule
	 */
	
	private void sendRules(NormeZoEventTypes eventType, byte flags)
	{		
		if ( ruleMap != null)
		{
			Logger.trace();
			try 
			{
		    	List<Rule> rules = ruleMap.get(eventType);
		    	
		    	if (rules != null && (rules.size() > 0  ))
		    	{
		    		for (Rule rule : rules)
		    		{
			    		new RuleReport(sdkKey,rule.getRuleId(),flags).send();
		    		}
		    	}
	    	} catch (Throwable t) {
                   Logger.error(t);
        	}
		
			// The entry is removed even if reporting fails.
			ruleMap.remove(eventType);
		}
	}
	
	/**
	 * convenience method for synchronized protection
	 * @param pendingFuture
	 */
	
	private synchronized void setPendingFuture(Future<Runnable> pendingFuture) {
		this.pendingFuture = pendingFuture;
	}

	/**
	 * load, per {@linkplain NormeZoEventTypes}, the event types that are suppressed
	 * after an event of that type, keyed by the suppression period code.
	 * Event types without an entry suppress all types under period code 1.
	 * @param followUp the JSON array of follow-up entries
	 */
	
	private void loadFollowUps(JSONArray followUp) 
	{		
		try {
			
			// A null array replaces the map; a non-null array empties it and refills it.
			if ((followUp != null) && (followUps != null)) 
			{
				followUps.clear();
			} else {
				followUps = new HashMap<NormeZoEventTypes, SparseArray<Set<NormeZoEventTypes>>>();
			}

			if ((followUp != null) && (followUp.length() > 0)) 
			{
				for (int i = 0; i < followUp.length(); i++) 
				{				
					try {
						JSONObject followUpObject = followUp.getJSONObject(i);

						// optInt gives 0 when a key is missing, so an entry without "A" always
						// fails the period code check below.
						int rawType = followUpObject.optInt("C");	 
						
						if (!NormeZoEventTypes.isValidType(rawType))
						{
							Logger.warnWithTrace(followUpObject.toString(),new Throwable());
							continue;
						}
						
						NormeZoEventTypes type = NormeZoEventTypes.getById(rawType);

						int delay = followUpObject.optInt("A");				

						boolean validDelay;
						
						// accepted period codes
						switch (delay)
						{
						case -1:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							validDelay = true;
							break;
						default:
							validDelay = false;
							break;
						}

						if (!validDelay)
						{
							Logger.warnWithTrace(followUpObject.toString(), new Throwable());
							continue;
						}
						
						JSONArray eventTypes = followUpObject.optJSONArray("B");

						if ((eventTypes != null)&& (eventTypes.length() != 0)) 
						{
							Set<NormeZoEventTypes> trackedTypes = new HashSet<NormeZoEventTypes>(eventTypes.length());
							
							for (int n = 0; n < eventTypes.length(); n++) 
							{							
								int eventRawType = eventTypes.optInt(n);
								
								if (!NormeZoEventTypes.isValidType(eventRawType))
								{									
									Logger.warnWithTrace(followUpObject.toString(), new Throwable());
									continue;
								}
								
								NormeZoEventTypes eventType = NormeZoEventTypes.getById(eventRawType);

								trackedTypes.add(eventType);
							}

							// Event types in "B" that are not valid are skipped one by one. If
							// none are left, the type gets no entry from this object and may get
							// the default below.
							if (!trackedTypes.isEmpty()) 
							{
								if (!followUps.containsKey(type)) 
								{
									followUps.put(type,new SparseArray<Set<NormeZoEventTypes>>());
								}

								// A later entry with the same type and period code replaces the
								// earlier set.
								followUps.get(type).put(delay,trackedTypes);
							}

						} else {
							Logger.warnWithTrace((delay + "-" + "[0]"),new Throwable());
						}

					} catch (Throwable t) {
						Logger.error(t);

					}
				}

			} 
			
			// Every type without a valid entry gets period code 1 with all types. This means
			// firing any rule suppresses all other types.
			for ( NormeZoEventTypes eventType : NormeZoEventTypes.values() )
			{
				if ( !followUps.containsKey(eventType) )
				{
					SparseArray<Set<NormeZoEventTypes>> trackedTypes = new SparseArray<Set<NormeZoEventTypes>>();
					Set<NormeZoEventTypes> all_types = new HashSet<NormeZoEventTypes>();
					
					for (NormeZoEventTypes tr : NormeZoEventTypes.values())
					{
						all_types.add(tr);
					}
					
					trackedTypes.put(1,all_types);
					followUps.put(eventType,trackedTypes);
				}
			}
		
		} catch (Throwable t) {
          Logger.error(t);
		}
	}

	/**
	 * load config from JSON arrays on the executor
	 * @param rules the rules as JSON array
	 * @param followUp the JSON array of follow-up events.
	 * See: {@linkplain #loadFollowUps(JSONArray)}
	 */
	
	private void loadConfig(final JSONArray rules, final JSONArray followUp) {
		Runnable task = new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					// The order matters: rules must exist before dropSuppressedRules can drop any, and
					// dropSuppressedRules reads the follow-ups loaded just before it. ready is set last,
					// so enqueue and run ignore everything until the load has finished.
					eventInFlight = false;
					RuleReport.reset(sdkKey);
					loadRules(rules);
					loadFollowUps(followUp);
					dropSuppressedRules();
					delayedExecutor = Executors.newSingleThreadScheduledExecutor();
					
					// The periodic tick is only started if some rules survive the due
					// suppressions. It processes at most one queued event every 10000 ms.
					if ((hasRules()) && (getPendingFuture() == null)) {
						EventScheduler.this.setPendingFuture((Future<Runnable>) executor.scheduleAtFixedRate(EventScheduler.this,0L, 10000L,TimeUnit.MILLISECONDS));
					}

					ready = true;
				} catch (Throwable t) {
					ready = false;
	                Logger.error(t);
				}
			}
		};

		executor.submit(task);
	}

	/**
	 * boolean check if a rule applies
	 * 
	 * @param rule
	 * @return
	 */
	
	private boolean isRuleAllowed(Rule rule) 
	{
		boolean allowed = false;
		
		// The locks are always taken activity first, then fragment. The setters take only one lock
		// each, so keep this order to avoid a deadlock.
		synchronized (activityLock) 
		{
			synchronized (fragmentLock) 
			{
				allowed = rule.appliesTo(getActivity(), getFragment());
			}
		}

		return allowed;
	}

	/**
	 * Process an event. The event types are visited in random order; for each rule
	 * the pending steps are matched against the event one after the other, and the
	 * first rule without steps left that applies to the current screen is scheduled
	 * for activation.
	 *
	 * @param event the event to process
	 */
		
	private void processEvent(TimedEvent<?> event) 
	{
		// Thread.interrupted clears the flag it reports. Each check here and below only sees an
		// interrupt that arrived since the previous check; cancel(true) in stopExecutors is what
		// sets it.
		if ((Thread.interrupted()) || (!NormeZoCore.getInstance().isRunning()))  
		{
			return;
		}
		
		Rule bestRule = null;
		List<NormeZoEventTypes> eventTypes = new ArrayList<NormeZoEventTypes>(ruleMap.keySet());
		
		try
		{	
			if (eventTypes.size() > 1)
			{
				Collections.shuffle(eventTypes);
			}
		} catch ( Throwable t) {
                   Logger.error(t);
		}
	
		// pick the first rule whose steps have all been matched
		
		for (NormeZoEventTypes thisEventType : eventTypes) 
		{			
			List<Rule> rules = ruleMap.get(thisEventType);
			
			for (Rule rule : rules)
			{
				boolean done = false;
				
				while (!done) 
				{
					// evaluate if the rule condition is met
					boolean ruleApplies = true;
					
					if ( rule.hasSteps() )
					{
						// Only the lowest-level remaining step is tested, because loadRules sorts
						// the steps by level ascending.
						ruleApplies = rule.getSteps().get(0).matches(event);
					}
					
					if (Thread.interrupted()) 
					{
						// if our thread was interrupted during processing -
						// drop everything
						return;
					}											
				
					if ((ruleApplies) && (NormeZoCore.getInstance().isRunning()) && (isRuleAllowed(rule))) 
					{
						if ( rule.hasSteps() )
						{
							// Steps are removed from the rule itself, so progress survives between
							// events, and one event can consume several leading steps in a row if
							// each one matches it. A rule with no steps left is picked as soon as
							// it applies to the current screen.
							rule.getSteps().remove(0);
						}
											
						if (!rule.hasSteps())
						{
							// no step left to process
							done = true;
							bestRule = rule;
							break;
							
						} 
						
					} else {
						done = true;
					}
				}
				
				if ( bestRule != null )
				{
					break;
				}
			}
			
			if ( bestRule != null )
			{
				break;				
			}
		}
		
		if ( (bestRule != null) && (NormeZoCore.getInstance().isRunning()) && isRuleAllowed(bestRule))
		{
			/* a rule was found that applies to what's on the screen */ 
			/* schedule its activation */
			
			try 
			{
				if (!Thread.interrupted()) 
				{
					Logger.trace();
					ruleMap.remove(bestRule.getEventType());
					
					if (checkSuppression(bestRule)) {
						clearRules();
					}
					
					// While this is set, enqueue drops new events and run skips its ticks. Only
					// onEventFinished with a finished result, or a fresh loadConfig, clears it.
					eventInFlight = true;
					delayedExecutor.schedule(new RuleActivationTask(bestRule),	bestRule.getTimeToActivate(), TimeUnit.SECONDS);
				}
			} catch (Throwable t) {
                   Logger.error(t);
			}
								
		} else {
			return;
		}
	}
	
	/**
	 * Load rules from a JSON array
	 * 
	 * @param json the rules as JSON array
	 */
	
	private void loadRules(JSONArray json) 
	{
		// An empty or null array leaves ruleMap as it is; after reset it is already empty.
		if ((json == null) || (json.length() == 0)) 
		{
			// no rules.
			return;
		}

		try {
			if (ruleMap == null) 
			{
				ruleMap = new ConcurrentHashMap<NormeZoEventTypes, List<Rule>>(0,	0.75F, 2);
			} else {
				ruleMap.clear();
			}

			// These two lists are shared by every rule in this load and passed to
			// evaluateConditions for each rule.
			List<Condition> conditions = new ArrayList<RuleData.Condition>();
			List<Condition> newConditions = new ArrayList<RuleData.Condition>();
			
			int nRules = json.length();
			
			for (int i = 0; i < nRules; i++) 
			{
				JSONObject ruleObject = json.getJSONObject(i);
								
				Rule rule = Rule.RuleFactory.fromJson(ruleObject);
				
				if ((rule == null) || (!rule.isValid())) 
				{
					Logger.warnWithTrace(ruleObject == null? "" : ruleObject.toString(),new Throwable());
					continue;
				}
				
				String ruleDescription = String.valueOf(rule.getRuleId());
				
				boolean ok = true;
			
				if (ruleObject.isNull("steps")) 
				{
					ok = false;
				} else {			
					JSONArray steps = ruleObject.getJSONArray("steps");
					
					if ((steps == null) || (steps.length() <= 0)) 
					{
						ok = false;
					} else {
						int nSteps = steps.length();
						List<RuleData> ruleSteps = new ArrayList<RuleData>(nSteps);
					
						List<Condition> conds = new ArrayList<RuleData.Condition>();
											
						for (int ns = 0; ns < nSteps; ns++) 
						{
							JSONObject json_step = steps.getJSONObject(ns);
							
							boolean stepOk = true;
								
							Map<RuleData.ParamKey, RuleParam<?>> params = null;
								
							// load json_step params	
							if (!json_step.isNull("params")) {
									
								JSONArray jparams = json_step.getJSONArray("params");
										
								if ( (json_step != null) && (jparams.length() > 0)) 
								{									
									int nParams = jparams.length();
									params = new HashMap<RuleData.ParamKey, RuleParam<?>>(nParams);
										
									for (int p=0; p < nParams;p++)
									{
										JSONObject jparam = jparams.getJSONObject(p);
											
										@SuppressWarnings("rawtypes")
										RuleParam param = new RuleParam(jparam);
										
										if (!param.isValid()) {
											stepOk = false;
											break;
										}
											
										params.put(param.getKey(), param);
									}
								}
							}
							
							// A step with any invalid param marks the whole rule as failed. The
							// next step parsed then hits the break below.
							if (!stepOk)	
							{
								ok = false;
								Logger.warnWithTrace(ruleDescription + "-"	+ json_step.toString(),new Throwable());
								continue;
							}
							
							RuleData ruledata;
							
							// set up json_step of steps array
							
							short stepType = (short) json_step.getInt("stepType");
							int stepLevel = json_step.getInt("stepLevel");
							long stepId = json_step.getLong("id");
							
							switch (stepType) 
							{
								
							case 1:
								
								ruledata = new SingleTapStep(stepId,stepType,stepLevel,params);
								break;
							case 2:
								
								ruledata = new DoubleTapStep(stepId,stepType,stepLevel,params);
								break;	
							case 3:
									
								ruledata = new PageVisitsStep(stepId,stepType,stepLevel,params,rule.getEventType());
								break;	
							case 4:
							
								ruledata = new EventResultRule(stepId,stepType,	stepLevel,	params,rule.getEventType());
								break;	
							case 5:
								
								ruledata = new PressStep(stepId,stepType,stepLevel,params);
								break;	
							case 6:
								
								ruledata = new LongPressStep(stepId,stepType,stepLevel,params);
								break;
							case 9:
								
								ruledata = new PurchaseStep(	stepId,stepType,	stepLevel,	params);
								break;	
							case 13:
								
								ruledata = new TotalContentVisitsStep(stepId,stepType,stepLevel,params);
								break;	
							case 14:
								
								ruledata = new InputStep(stepId,stepType,stepLevel,params);
								break;	
							// Types 15 and 16 share one step class. Any type not listed here
							// rejects the whole rule.
							case 15:
							case 16:
								
								ruledata = new DayTimeFrameRule(stepId,stepType,stepLevel,params);
								break;	
							
							case 18:
								
								ruledata = new TotalVisitsStep(stepId,stepType,stepLevel,params);
								break;	
								
							case 19:
								
								ruledata = new PageVisitsExcludeStep(stepId,stepType,stepLevel,params);
								break;	
							case 20: 
											
								ruledata = new CountEventRule(stepId,stepType,stepLevel,params,rule.getEventType());
								break;	
							case 21:
											
								ruledata = new PressExcludeStep(stepId,stepType,stepLevel,params,rule.getRuleId());
								break;	
							case 22:
																
								ruledata = new AppStillOpenStep(stepId,stepType,stepLevel,params);
								break;	
							default:
								ok = false;
								ruledata = null;
								break;
							}
							
							// check the rule json_step is ok and store for the rule 
							// if there are conditions store them in a separate list
							if ((ruledata == null)	|| ((!ruledata.isValid()))) 
							{
								ok = false;
							}
							
							if (!ok)
							{
								Logger.warn(ruleDescription+"-"+json_step.toString());								
								break;
							}
							
							// Condition steps are kept apart and never enter the step list that
							// processEvent consumes.
							if (ruledata instanceof Condition ) 
							{
								conds.add((Condition)ruledata);
							} else {
								ruleSteps.add(ruledata);
							}
						}
							
						if (ok) 
						{
							// OK, we have parsed out all the steps of the rules - add them to the rule.
							// sort out by level, then add to rule.
							
							Collections.sort(ruleSteps, this);
							rule.setSteps(ruleSteps);
							Collections.sort(conds, this);
							rule.setConditions(conds);
												
							ok = rule.evaluateConditions(conditions,newConditions);
						}
					}
				}
				
				if (ok) 
				{
					// rule is ok - add to evaluation map
					
					List<Rule> allRules = ruleMap.get(rule.getEventType());
					
					if (allRules == null) 
					{
						allRules = new ArrayList<Rule>();
						ruleMap.put(rule.getEventType(), allRules);
					} 			
					
					allRules.add(rule);
				}
			}			
			
		} catch (Throwable t) {
            Logger.error(t);
		}
	}
		
	/**
	 * Constructor
	 * 
	 * @param rulesJson the rules as JSON array
	 * @param activity the activity that the rule applies to
	 * @param fragment the fragment to track, may be null
	 * @param followupsJson the follow-up events as JSON array
	 * @param sdkKey the sdk key
	 */

	EventScheduler(JSONArray rulesJson, 
			       TrackedObject<Activity> activity,	
			       TrackedObject<NormeZoFragment> fragment, 
			       JSONArray followupsJson,
			       String sdkKey) {

		try {
			Logger.trace();
			
			this.ready = false;
			activityLock = new Object();
			fragmentLock = new Object();

			eventQueue = new LinkedBlockingQueue<TimedEvent<?>>();
			
			this.sdkKey = sdkKey;
			// ready is still false here, so the attach event queued by updateActivity is dropped.
			updateActivity(activity);
			
			if (fragment != null)
			{
				attachFragment(fragment);
			}
			
			// The executor must exist before loadConfig, which submits its work to it.
			executor = Executors.newSingleThreadScheduledExecutor();
			
		    loadConfig(rulesJson,followupsJson); 
				
		} catch (Throwable t) {
          ready = false;
          Logger.error(t);
        }
	}	
	
	/**
	 * only reset with synchronized lock
	 */
	
	synchronized void reset() {
		
		Logger.trace();
		
		stopExecutors();

		if (eventQueue != null)
		{
			eventQueue.clear();
		}
		
		if (delayedExecutor != null)
		{
			// Scheduled activations that have not run yet are discarded. loadConfig creates a new
			// delayed executor.
			delayedExecutor.shutdownNow();
			delayedExecutor = null;
		}
		
		setActivity(null);
		setFragment(null);
		
		clearRules();
			
		if (followUps != null)
		{
			followUps.clear();
		}
		
		ready = false;
	}
	
	/**
	 * Helper method to update the Activity for which we're currently processing events
	 * @param activity the activity to track
	 */
	
	void attachActivity(TrackedObject<Activity> activity) {
		updateActivity(activity);
	}

	/**
	 * Track the given activity and queue an attach event if it changed
	 * @param activity the activity to track
	 */
	
	private void updateActivity(TrackedObject<Activity> activity) {
		Logger.trace();
		// An event is only queued when the tracked activity actually changes, so attaching the
		// same one twice does not add a second event.
		if ( (getActivity() == null) || (!getActivity().equals(activity) ))
		{
			setActivity(activity);
			
			if ( activity != null )
			{	
				enqueue(new LifecycleEvent(activity, (byte) 1));
			}
		}
	}

	/**
	 * Stop tracking a previously attached {@linkplain Activity}
	 * @param activity the {@linkplain Activity} to stop tracking
	 * @param timeframe the time value passed with the detach event
	 */
	
	void detachActivity(TrackedObject<Activity> activity, long timeframe) {
		
		Logger.trace();
		
		// If nothing is tracked, no detach event is queued. If something is tracked, the event is
		// queued even when a different activity is passed in.
		if ( getActivity() != null )
		{
			if ( getActivity().equals(activity) )
			{
				setActivity(null);
			}
		
			
			if ( activity != null )
			{
				enqueue(new LifecycleEvent(activity, (byte) 2, timeframe));
			}
		}
	}
	
	/**
	 * set the activity to track
	 * @param activity
	 */
	
	private void  setActivity(TrackedObject<Activity> activity) {
		
		synchronized (activityLock) 
		{
			this.activity = activity;
		}
	}
	
	/**
	 * set the fragment to track
	 * @param fragment
	 */
	
	private void setFragment(TrackedObject<NormeZoFragment> fragment) {
	
		synchronized (fragmentLock) 
		{		
			this.fragment = fragment;
		}
	}
	
	/**
	 * notify that an event has finished processing; synchronized like reset, so the executor
	 * cannot be shut down or nulled between the checks and the submit
	 * @param type
	 * @param result
	 */
	
	synchronized void onEventFinished(final NormeZoEventTypes type, final NormeZoEventResult result) 
	{		
		if (!ready) {
			return;
		}

		if (executor != null)
		{
			final Runnable task = new Runnable() 
			{
				@Override
				public void run() 
				{
					try {
						if (ruleMap != null)
						{
							// Running on the executor keeps this in sequence with processEvent.
							// The type's rules are removed whatever the result is.
							ruleMap.remove(type);
						}
						if (result.isEventFinishedEventResult()) 
						{
							eventInFlight = false;
						}
					} catch (Throwable t) {
                         Logger.error(t);
					}
				}
			};

			executor.submit(task);
		}
	}

	/**
	 * enqueue an event
	 * @param event
	 */
	
	void enqueue(TimedEvent<?> event) 
	{		
		try
		{
			if ((ready)
					&& eventQueue != null
					&& (hasRules())
					&& (NormeZoCore.getInstance().isRunning())
					&& (!eventInFlight)) 
			{
							
				// The queue is unbounded, so offer always succeeds. Events are dropped rather than
				// held while not ready, without rules, inactive or while an event is in flight.
				eventQueue.offer(event);
			}
		} catch ( Throwable t) {
			Logger.error(t);
		}
	}
	
	/**
	 * reset this scheduler and reload the stored rules and follow-up config
	 * if both stored records match the given key
	 * @param key the key the stored records are checked against
	 */
	
	void initialize(final String key) 
	{
		try 
		{
			Thread initThread = new Thread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					try {
						// Loading runs on a background-priority thread so reading stored config
						// does not block the caller.
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

						EventScheduler.this.reset();
						// reset forgets the screen, which may have been attached just before
						setActivity(NormeZoCore.getInstance().getActiveActivity());
						setFragment(NormeZoCore.getInstance().getActiveFragment());
						
						RulesCache rulesRecord = 	RulesCache.load((byte) 1);
						// Both the rules record and the follow-up record must match the key, or
						// nothing is loaded.
						RulesCache followUpsRecord = 	RulesCache.load((byte) 3);

						if ((rulesRecord != null) && (rulesRecord.isValid(key))
							&& (followUpsRecord != null) && (followUpsRecord.isValid(key))) 
						{
							// reset shut the previous executor down and nulled it, so a new one is
							// needed before loadConfig. If either stored record does not match the
							// key, the scheduler stays reset with ready false.
							executor = Executors.newSingleThreadScheduledExecutor();
							loadConfig(new JSONArray(rulesRecord.getData()),new JSONArray(followUpsRecord.getData()));
						}
					} catch (Throwable t) {
						ready = false;
						Logger.error(t);
					}
				}
			});

			initThread.start();
		} catch (Throwable t) {
			Logger.error(t);
		}
	}
	
	/**
	 * convenience method to clear the event-queue; synchronized like reset, as onEventFinished
	 */
	
	synchronized void clearQueue() {
		if (!ready) {
			return;
		}

		if (executor != null)
		{
			// This runs on the executor so it is ordered after tasks that were already submitted.
			final Runnable task = new Runnable() 
			{
				@Override
				public void run() 
				{
					try {
						if (eventQueue != null)
						{
							eventQueue.clear();
						}
					} catch (Exception t) {
                          Logger.error(t);
					}
				}
			};

			executor.submit(task);
		}
	}
	
	/**
	 * Helper method to update the Fragment for which we're currently processing events
	 * 
	 * @param fragment
	 *            the fragment to process
	 */
	
	void attachFragment(TrackedObject<NormeZoFragment> fragment) {
		Logger.trace();
		if ( (getFragment() == null) || (!getFragment().equals(fragment) ))
		{
			setFragment(fragment);
			
			if ( fragment != null )
			{	
				enqueue(new LifecycleEvent(fragment, (byte) 1));
			}
		}
	}

	void detachFragment(TrackedObject<NormeZoFragment> fragment,	long timeframe) {
		Logger.trace();
		
		if ( getFragment() != null )
		{
			if ( getFragment().equals(fragment) )
			{
				setFragment(null);
			}
			
			if ( fragment != null )
			{
				enqueue(new LifecycleEvent(fragment, (byte) 2, timeframe));
			}
		}
	}
	
	/**
	 * get the activity to track
	 * 
	 * @return the activity
	 */
	
	private TrackedObject<Activity> getActivity() {
		
		return activity;
	}
	
	/**
	 * get the fragment to track
	 * 
	 * @return the fragment
	 */
	
	private TrackedObject<NormeZoFragment> getFragment() {
			
			return fragment;
	}

	/**
	 * boolean check if rules exist
	 * @return true if rules exist else false
	 */
	
	private boolean hasRules() {
		return (ruleMap != null)
				&& (!ruleMap.isEmpty());
	}

	/**
	 * remove the current rules from this schedule
	 */
	
	private void clearRules() {
		
		if ( ruleMap != null)
		{
			Logger.trace();
			List<RuleReport> tasks = buildSendTasks();
			if ((tasks != null) && (!tasks.isEmpty())) {			
				for (RuleReport task : tasks) {
					task.send();
				}
			}
	
			ruleMap.clear();
		}
	}
	
	/**
	 * builds a list of rules transmission tasks for transmission
	 * @return the list of tasks
	 */
	
	synchronized List<RuleReport> buildSendTasks() 
	{
    	List<RuleReport> sendTasks = null;
		
    	try 
		{	 	
			if (hasRules()) 
			{
				sendTasks = new ArrayList<RuleReport>();
				Collection<NormeZoEventTypes> types = ruleMap
						.keySet();

				for (NormeZoEventTypes type : types)
				{					
					for (Rule rule : ruleMap.get(type)) 
					{
						try 
						{
							if ( rule.hasSteps() )
							{	
								// Flag 2 carries the id of the next pending step, which shows how
								// far the rule got before it was dropped.
								sendTasks.add(new RuleReport(sdkKey,rule.getRuleId(), (byte) 2,
											rule.getSteps().get(0).getStepId()));		
							} else {
								sendTasks.add(new RuleReport(sdkKey,rule.getRuleId(), (byte) 2));
							}
						} catch (Throwable t) {
	                           Logger.error(t);
							}
					}
				}
			}
		} catch (Throwable t) {
                   Logger.error(t);
                   sendTasks = null;
		}

		return sendTasks;
	}
	
	/**
	 * Checks the list of followUps in {@linkplain #followUps} for the current event
	 * and reports and drops the rules of the event types suppressed by it.
	 *  
	 * @param rule the rule for this event-type
	 * @return true if the remaining rules should be cleared else false.
	 */

	private boolean checkSuppression(Rule rule) 
	{
		// Only true when there is no follow-up entry for the rule's type. loadFollowUps gives
		// every type at least the default entry, so after a load this is normally false and only
		// the listed types are dropped.
		boolean result = true;
		
		if ( (followUps != null) && (followUps.size() != 0)
			 && (followUps.containsKey(rule.getEventType())) 
	    ) 
		{					
			SparseArray<Set<NormeZoEventTypes>> followUpRuleTypes = followUps.get(rule.getEventType());
								
			// the remaining rules are only cleared when no follow-up is configured
			result = (followUpRuleTypes == null) || (followUpRuleTypes.size() == 0);
			
			Set<NormeZoEventTypes> finalSuppressionSet = new HashSet<NormeZoEventTypes>();
			
			for (int i = 0; i < followUpRuleTypes.size(); i++) 
			{
				
				int key = followUpRuleTypes.keyAt(i);
				Set<NormeZoEventTypes> suppressedEvents = followUpRuleTypes.valueAt(i);
								
				// Here -1 inverts the list: every type except the rule's own and the listed ones
				// is suppressed.
				if (key == -1) 
				{
					// -1: every other event type that is not listed is suppressed
								
					Set<NormeZoEventTypes> allTypes = new HashSet<NormeZoEventTypes>();

					for (NormeZoEventTypes type : NormeZoEventTypes.values()) 
					{
						if ((!type.equals(rule.getEventType()))	&& (!suppressedEvents.contains(type))) 
						{
							allTypes.add(type);
						}
					}		
								
					finalSuppressionSet.addAll(allTypes);
				} else {
					// Any other period code suppresses the listed types right away. With the
					// default entry (code 1, all types), every type except the rule's own is
					// dropped.
					finalSuppressionSet.addAll(suppressedEvents);
					finalSuppressionSet.remove(rule.getEventType()); // the rule's own type is never suppressed
				}								
			}
			
			if ( !finalSuppressionSet.isEmpty() ) 
			{
				for (NormeZoEventTypes t : finalSuppressionSet) 
				{
					// Flag 5 marks rules dropped by a rule that fired; dropSuppressedRules uses 4 for
					// suppressions from stored records.
					sendRules(t, (byte) 5);
				}
			}								
		}
		
		return result;
	}
	
	/**
	 * Compare Method for Sorting
	 * @param s1 step 1
	 * @param s2 step 2
	 * @return -1 if step 2 has a higher level than step 1, 0 for equal levels, 1 if step 1 has a higher level than step 2
	 */

	public int compareSteps(RuleData s1, RuleData s2) 
	{
		int result = -1;

		// Nulls sort before any step; otherwise the order is ascending by level.
		if ((s1 == null) && (s2 != null)) {
			result = -1; // nulls first.
		} else if ((s1 != null) && (s2 == null)) {
			result = 1; // nulls first.
		} else if ((s1 == null) && (s2 == null)) {
			result = 0;
		} else {
			if (s1.getLevel() < s2.getLevel()) {
				result = -1;
			} else if (s1.getLevel() == s2.getLevel()) {
				result = 0;
			} else if (s1.getLevel() > s2.getLevel()) {
				result = 1;
			}

		}

		return result;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareSteps((RuleData) lhs, (RuleData) rhs);
	}

	/**
	 * task delegation
	 */
	
	@Override
	public void run() {
		try {
			if ((!Thread.interrupted()) 
					&& (this.ready)
					&& (NormeZoCore.getInstance().isRunning())
					&& (this.hasRules())
					&& (!eventInFlight)) {
		
				if (!Thread.interrupted())
				{
					// poll does not wait, so an empty queue passes null to processEvent.
					processEvent(eventQueue.poll());
				}
			}
		} catch (Throwable t) {
			
			// Other errors are logged; the tick keeps running because the exception does not
			// escape run.
			if (!(t instanceof InterruptedException)) {
                Logger.error(t);
			}
		}
	}

	/**
	 * convenience method for synchronized protection
	 * @return the pending future
	 */
	
	private synchronized Future<Runnable> getPendingFuture()
	{
		return pendingFuture;
	}
	
	/**
	 * Stop executors
	 */
	
	private void stopExecutors() {
		
		// The periodic future is cancelled with interruption before the executor is shut down, so
		// a running processEvent sees the interrupt.
		if (getPendingFuture() != null) {
			getPendingFuture().cancel(true); 
			setPendingFuture(null);
		}

		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * drops the rules of the event types that are still suppressed
	 * by previously finished events
	 */
	
	private void dropSuppressedRules()
	{
		if (hasRules()) 
		{
			EventRecord[] records = EventRecord.getAll();
			
			if ((records != null)	&& (records.length != 0)) 
			{
				Set<NormeZoEventTypes> suppressed = new HashSet<NormeZoEventTypes>();
														
				for (EventRecord record : records) 
				{
					if ((record.getTimestamp() > 0)
						&& (record.getResult().isUserVisibleAndFinishedEventResult())
						&& (followUps != null)
						&& (followUps.containsKey(record.getEventType()))) 
					{
						Logger.trace();
									
						SparseArray<Set<NormeZoEventTypes>> followUpSuppressions = followUps.get(record.getEventType());							
											
						for (int con = 0; con < followUpSuppressions.size(); con++) 
						{
							int key = followUpSuppressions.keyAt(con);
							
							// Code -1 only acts when a rule fires (see checkSuppression), not on
							// stored records.
							if (key == -1)
							{
								continue;
							}
							
							// Code 1 has no time limit. It applies to any finished, user-visible
							// record stored under the same sdk key.
							if (key == 1) 
							{
								// only events recorded for this sdk key
																											
								if ((record.getSdkKey() != null) && (sdkKey != null)
										&& (record.getSdkKey().equals(sdkKey))) 
								{
									suppressed.addAll(followUpSuppressions.valueAt(con));
								} 
							} else {
								
								long durationDelta = -1L;
								
								switch (key)
								{
								case 6: durationDelta = 1209600000L; break; // 14 days
								case 2: durationDelta = 86400000L; break; // 1 day
								case 7: durationDelta = 2592000000L; break; // 30 days
								case 3: durationDelta = 172800000L; break; // 2 days
								case 4: durationDelta = 259200000L; break; // 3 days
								case 5: durationDelta = 604800000L; break; // 7 days
								default: break;
								}
												
								if (durationDelta == -1L)
								{
									Logger.error(new Throwable());
								} else if ((record.getTimestamp()+durationDelta) >=  IoUtils.now())  
								{
									suppressed.addAll(followUpSuppressions.valueAt(con));
								}	
							}
						}
					}
				}
				
				if (!suppressed.isEmpty()) 
				{
					for (NormeZoEventTypes t : suppressed) 
					{
						sendRules(t, (byte) 4);
					}

				}
			}
		}
	}
}
