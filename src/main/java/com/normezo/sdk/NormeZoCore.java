/*
 * Tracks activity and fragment registrations, runs analytics sessions around them, and loads rule
 * data from a server or from a local RulesCache. initialize() must succeed first: it checks the
 * keys, permissions and the manifest activity, then creates the two single-thread executors, the
 * registry, the locks and the Analytics instance. The first registered activity starts a session
 * and the last unregistration ends it. Ending a session schedules a delayed report send and a
 * 600000 ms (ten-minute) timeout that drops the rules and the engine. Rules come from a repeating
 * task on backgroundExecutor that writes the server response into the configuration, an
 * EventScheduler and RulesCache slots, or falls back to cached slots when the request fails.
 * Events go to the EventScheduler; records go to the EventFlusher queue.
 */
package com.normezo.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class declares no constructor, so every field except instance and configLock keeps its
 * default value until initialize() succeeds. Calls that touch the executors, locks or registry
 * before that throw, and most entry points catch and log such failures.
 */
final class NormeZoCore {

    /**
     * Created eagerly when the class loads, so getInstance() needs no locking and always returns
     * the same object.
     */
    private static NormeZoCore instance = new NormeZoCore();

    /**
     * Single-thread pool, null until initialize(). Tasks submitted with no delay run one at a time
     * in submission order, so analytics callbacks, rules scheduling and event reporting queued
     * here never overlap.
     */
    private ScheduledThreadPoolExecutor mainExecutor;
    /**
     * Single-thread pool for the repeating rules task and for SendTask submissions, so a report
     * send and a rules refresh never run at the same moment.
     */
    private ScheduledThreadPoolExecutor backgroundExecutor;
    /**
     * Holds the latest SendTask submission. Each new send cancels the previous one through
     * cancelReportTask(true) before storing its own future, so at most one report is pending.
     */
    private Future<SendTask> reportFuture;
    private Future<Runnable> rulesFuture;
    /** The task rulesFuture runs, so an older session's task can tell it has been replaced. */
    private Runnable rulesTask;
    /**
     * The cleanup scheduled by endSession(). startSession() cancels it, so a session that resumes
     * within the delay keeps its rules and engine.
     */
    private Future<Runnable> timeoutFuture;
    private String apiKey;
    private String authKey;
    /**
     * After initialize() this wraps the application context, not the one passed in. Readers check
     * get() for null before use, because a weak reference can be cleared.
     */
    private WeakReference<Context> contextRef;
    private NormeZoConfiguration configuration;
    /**
     * Null until a server or cache load builds one, and set back to null by clearRules() at the
     * start of each rules run and by the session timeout.
     */
    private EventScheduler rulesConfig;

    private Engine engine;

    /**
     * Guarded by stateLock; replaced on every activity registration and cleared only when the
     * unregistered activity matches it.
     */
    private TrackedObject<Activity> activeActivity;
    private TrackedObject<NormeZoFragment> activeFragment;
    /**
     * Activities and fragments share this one map, keyed by IoUtils.getObjectKey(), so a
     * fragment's entry is looked up by the fragment's key, not the host activity's.
     */
    private Map<String, Lifecycle> activityRegistry;

    private Analytics analytics;

    private EventFlusher sessionTracker;
    /**
     * True from the first activity registration until endSession(); volatile so isRunning() on
     * another thread sees the change.
     */
    private volatile boolean running;

    /**
     * initialized becomes true only once every check in initialize() has passed; initFailed
     * records a thrown exception. Most public entry points test both before doing anything.
     */
    private boolean initFailed = false;
    private boolean initialized = false;
    /**
     * Set by endSession() and read by startSession(). A session that starts with a scheduler still
     * present and no pending analytics re-initializes that scheduler for the current locale
     * instead of reloading it.
     */
    private volatile boolean sessionPending;

    private Object rulesLock;
    private Object stateLock;
    private Object engineLock;
    /**
     * Unlike rulesLock, stateLock and engineLock, which are created only in initialize(), this
     * lock exists from construction. That lets getConfiguration() run before init. Synchronizing
     * on the other locks before a successful initialize() throws NullPointerException.
     */
    private Object configLock = new Object();

    /**
     * Static so createEventIntent() can target the host package; set from the context passed to
     * initialize().
     */
    static String packageName = null;

    static NormeZoCore getInstance() {
        return instance;
    }

    /**
     * Runs at the start of each rules run that passes the interrupt and context checks. The
     * builders below create an EventScheduler only when this field is null, so this call makes a
     * successful load start from a fresh scheduler. The old scheduler is reset before the
     * reference is dropped.
     */
    private void clearRules() {
        if (getRulesConfig() != null) {
            getRulesConfig().reset();
            setRulesConfig(null);
        }
    }

    /**
     * Removes cancelled tasks from both executor queues, which ScheduledThreadPoolExecutor
     * otherwise keeps until their trigger time. If the first purge throws, the second is skipped
     * and the error is only logged.
     */
    private void purgeExecutors() {
        try {
            this.backgroundExecutor.purge();
            this.mainExecutor.purge();
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    /**
     * commit() writes to disk synchronously; this is called from the rules task on
     * backgroundExecutor, not on the UI thread. Nothing is saved when the context has been
     * collected.
     */
    private void saveUserToken(long token) {
        if (contextRef.get() != null) {
            SharedPreferences.Editor prefsEditor = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE).edit();
            prefsEditor.putLong("NormeZoUserToken", token);
            prefsEditor.commit();
        }
    }

    boolean isRunning() {
        return this.running;
    }

    /**
     * Java monitors are reentrant, so calling getEngine() while holding engineLock does not
     * deadlock. Because engine was just checked non-null, getEngine() returns the existing
     * instance instead of creating one.
     */
    private void releaseEngine() {
        synchronized (this.engineLock) {
            if (this.engine != null) {
                getEngine().release();
                this.setEngine(null);
            }

        }
    }

    /**
     * Runs at once and then every 30000 ms (30 s) on backgroundExecutor until cancelRulesTask() is
     * called. A load from the server or from a usable cache cancels it, so the task keeps retrying
     * only while neither source yields rules. The future is stored while rulesLock is held. With a
     * 0 ms initial delay, a first run that cancels itself blocks on the same lock until the future
     * is stored, so it always finds something to cancel. A task still stored from an earlier
     * session is cancelled first; once replaced, that task's own cancels leave the new one alone.
     */
    private void scheduleRulesRefresh() {
        synchronized (this.rulesLock) {
            cancelRulesTask(true);
            // scheduleAtFixedRate returns a ScheduledFuture<?>, so it is cast through the raw
            // Future type to fit the Future<Runnable> field.
            setRulesFuture((Future) backgroundExecutor.scheduleAtFixedRate(new Runnable() {

                {
                    // The instance initializer runs during construction, while rulesLock is held
                    // and before scheduleAtFixedRate is called, so rulesTask already names this
                    // task when its first run starts.
                    rulesTask = this;
                }

                @Override
                public void run() {


                    try {
                        // Thread.interrupted() also clears the flag. An interrupt arrives from
                        // cancel(true), made by endSession() or by a newer scheduleRulesRefresh().
                        // Cancelling by task reference leaves a newer session's future alone.
                        if (Thread.interrupted()) {
                            cancelRulesTask(this);
                            return;
                        }

                        // With the application context gone, nothing here can work, so the task
                        // stops for good instead of retrying every 30 s.
                        if (contextRef.get() == null) {
                            cancelRulesTask(this);
                            return;
                        }

                        clearRules();

                        // When offline, neither the server nor the cache is read and the task
                        // stays scheduled, so it tries again on the next 30 s tick.
                        if (ConnectivityUtils.isOnline(contextRef.get())) {
                            refreshRules();
                        }

                    } catch (Throwable ex) {
                        Logger.error(ex);
                    }

                }

                // Sends one RulesRequest and applies the response. Any exception thrown while
                // parsing the body lands in the catch below before cancelRulesTask(this) is
                // reached, so the task keeps its schedule and retries in 30 s.
                private void refreshRules() {

                    RetryingHttpClient client = null;

                    try {
                        // -1 when no token has been stored yet or the context is gone; the server
                        // can replace it through the "token" field below.
                        long usrToken = getUserToken();
                        // Locale.toString() gives a form such as "en_US". The same string goes to
                        // every store and isValid call, so cached entries are tied to the locale
                        // they were loaded under.
                        String currLocale = contextRef.get().getResources().getConfiguration().locale.toString();
                        RulesRequest request = new RulesRequest(usrToken, getUserId(), contextRef.get(),currLocale,getAnalytics());

                        // A second interrupt check after the request is built, so a cancelled task
                        // skips the network call.
                        if (Thread.interrupted()) {
                            cancelRulesTask(this);
                            return;
                        }
                        if (getConfiguration().isLoggingEnabled()) {
                            Logger.debug("[LOAD RULES FROM SERVER]");
                        }
                        client = new RetryingHttpClient();
                        Response resp = client.send(request);

                        // A null response or a non-success status both go to the cache fallback in
                        // the else branch.
                        if (resp != null && resp.isSuccess()) {

                            if (resp.hasBody()) {
                                JSONObject body = resp.getJson();

                                if(Logger.isEnabled()) {
                                    Logger.log(body == null?null:body.toString());
                                }
                                // Analytics is enabled on any successful response, with or without
                                // a body. The change is queued on mainExecutor, so it takes effect
                                // after the tasks already queued there.
                                notifyAnalyticsState(true);
                                if (body != null) {

                                    // getLong throws when the value is not numeric, which aborts
                                    // the rest of the body and keeps the task retrying.
                                    if (!body.isNull("token")) {
                                        long newToken = body.getLong("token");
                                        // Only a non-zero token that differs from the stored one
                                        // is saved. Example: stored -1 and server 42 saves 42;
                                        // server 0 leaves -1 in place.
                                        if (newToken != 0 && newToken != usrToken) {
                                            saveUserToken(newToken);
                                        }
                                    }

                                    // optInt returns 0 for a non-numeric value. Unlike "F", "E",
                                    // "G" and "J", an absent or null "D" resets the flag to false
                                    // instead of keeping the previous value.
                                    if (!body.isNull("D")) {
                                        int showSupport = body.optInt("D");
                                        getConfiguration().setMonitorUserFeedback(IoUtils.toBoolean(showSupport));
                                    } else {
                                        getConfiguration().setMonitorUserFeedback(false);
                                    }

                                    if (!body.isNull("F")) {
                                        int analyticsReportTypeToSend = body.optInt("F");
                                        getConfiguration().setAnalyticsReportToSendMask(analyticsReportTypeToSend);
                                    }
                                    
                                    if (!body.isNull("E")) {
                                        String remoteSupportEmail = body.optString("E");
                                        getConfiguration().setRemoteSupportEmail(remoteSupportEmail);
                                    }

                                    if (!body.isNull("G")) {
                                        String shareAppUrl= body.optString("G");
                                        getConfiguration().setShareAppUrl(shareAppUrl);
                                    }


                                    // "J" is known to be present here, so the fallback 1 applies
                                    // only when its value cannot be read as an int.
                                    if(!body.isNull("J")){
                                        int val = body.optInt("J",1);
                                        getConfiguration().setUseLogoWatermark(IoUtils.toBoolean(val));
                                    }

                                    // An absent or null "A" clears slot 2. Otherwise
                                    // applyUiConfigs() updates the pages and caches the array only
                                    // when every entry parsed.
                                    if (body.isNull("A")) {
                                        RulesCache.clear((byte) 2);
                                    } else {

                                        JSONArray uiConfigs = body.getJSONArray("A");
                                        applyUiConfigs(uiConfigs,currLocale);
                                    }
                                    if (body.isNull("C")) {
                                        RulesCache.clear((byte) 4);
                                    } else {
                                        JSONArray serverTranslatedTexts = body.getJSONArray("C");
                                        // An empty "C" array clears slot 4 just as an absent one
                                        // does. QueuedEvent.recordClock() is called only when
                                        // texts are actually stored.
                                        if(serverTranslatedTexts!=null && serverTranslatedTexts.length() != 0){
                                            QueuedEvent.recordClock();
                                            RulesCache.store(serverTranslatedTexts.toString(),(byte) 4,currLocale);
                                        }else{
                                            RulesCache.clear((byte) 4);
                                        }
                                    }

                                    // Slots 1 and 3 are cleared together whenever "rules" is
                                    // absent, null or empty, even when "B" carries data, so
                                    // follow-ups are never cached without rules.
                                    if (body.isNull("rules")) {
                                        RulesCache.clear((byte) 1);
                                        RulesCache.clear((byte) 3);
                                    } else {
                                        JSONArray rules = body.getJSONArray("rules");
                                        if (rules != null && rules.length() != 0) {
                                            JSONArray followups = null;
                                            if (body.isNull("B")) {
                                                RulesCache.clear((byte) 3);
                                            } else {
                                                // getJSONArray throws when the value is not an
                                                // array; that aborts the body and keeps the task
                                                // retrying.
                                                followups = body.getJSONArray("B");
                                                if (followups != null && followups.length() != 0) {
                                                    RulesCache.store(followups.toString(), (byte) 3, currLocale);
                                                } else {
                                                    RulesCache.clear((byte) 3);
                                                }
                                            }

                                            // Follow-ups are stored before the scheduler is built,
                                            // and slot 1 after it. clearRules() at the start of
                                            // the run normally leaves the field null, so a
                                            // scheduler is built here.
                                            if(getRulesConfig() == null)
                                                setRulesConfig(new EventScheduler(rules, getActiveActivity(), getActiveFragment(), followups, getAnalyticsSessionId()));

                                            RulesCache.store(rules.toString(), (byte) 1, currLocale);
                                        } else {
                                            RulesCache.clear((byte) 1);
                                            RulesCache.clear((byte) 3);
                                        }
                                    }
                                }
                            } else {
                                notifyAnalyticsState(true);
                            }

                            // Reached only when nothing above threw. A successful response
                            // therefore stops the retries even if some fields were absent.
                            cancelRulesTask(this);
                            if (getConfiguration().isLoggingEnabled()) {
                                Logger.debug("[RULES LOADED SUCCESSFULLY]");
                            }

                        } else {

                            // Fallback path: slots 1, 3 and 2 must all exist and pass isValid for
                            // the current locale, while slot 4 is not checked. Example: valid
                            // rules with a missing follow-up slot fail the whole fallback, so all
                            // four slots are cleared and analytics is disabled.
                            RulesCache rules = RulesCache.load((byte) 1);
                            RulesCache followUps = RulesCache.load((byte) 3);
                            RulesCache uiConf = RulesCache.load((byte) 2);

                            if (rules != null && rules.isValid(currLocale) && followUps != null && followUps.isValid(currLocale) && uiConf != null && uiConf.isValid(currLocale)) {
                                if(getRulesConfig() == null) {
                                    setRulesConfig(new EventScheduler(new JSONArray(rules.getData()), getActiveActivity(), getActiveFragment(),
                                            new JSONArray(followUps.getData()), getAnalyticsSessionId()));
                                }
                                notifyAnalyticsState(true);
                                // applyUiConfigs() re-stores slot 2 when every cached entry parses
                                // again.
                                applyUiConfigs(new JSONArray(uiConf.getData()),currLocale);
                                cancelRulesTask(this);
                                if(getConfiguration().isLoggingEnabled()) {
                                    Logger.debug("[RULES LOADED SUCCESSFULLY]");
                                }
                            } else {
                                // No usable cached data: clear the caches and disable analytics
                                notifyAnalyticsState(false);
                                // The task is not cancelled on this path, so it retries in 30 s
                                // and a later successful response can refill the slots.
                                RulesCache.clear((byte) 1);
                                RulesCache.clear((byte) 3);
                                RulesCache.clear((byte) 2);
                                RulesCache.clear((byte) 4);
                            }
                        }
                    } catch (Throwable ex) {
                        Logger.error(ex);
                    } finally {
                        // Runs on success, fallback and exception alike, so the client is closed
                        // on every path once it has been created.
                        if (client != null) {
                            client.close();
                        }
                    }
                }



                // Applies each page config to the configuration. The array is cached only when
                // every entry parsed. An entry lacking "A", "id" or "B", a null entry, or a failed
                // parse marks the state dirty. Example: three entries, one without "id" -> the
                // other two pages are still updated but nothing is stored in slot 2. An empty
                // array clears slot 2. configLock is reentrant, so the nested getConfiguration()
                // call does not deadlock.
                private void applyUiConfigs(JSONArray array,String currLocale) {

                    try {
                        if (array == null || array.length() == 0) {
                            RulesCache.clear((byte) 2);
                        }
                        else {
                            synchronized(configLock) {
                                boolean cleanState = true;

                                for(int i = 0; i < array.length(); ++i) {
                                    // getJSONObject throws on an element that is not an object;
                                    // the outer catch then ends the pass with nothing stored and
                                    // later entries unprocessed.
                                    JSONObject obj = array.getJSONObject(i);
                                    boolean parsed = false;
                                    int type;
                                    if(obj != null && obj.has("A") && obj.has("id") && obj.has("B")) {
                                        // getInt throws when "A" is not numeric, which ends the
                                        // whole pass the same way.
                                        type = obj.getInt("A");

                                        // The continue skips the cleanState update, so an unknown
                                        // type neither blocks nor allows caching.
                                        if(!NormeZoAdvancedListener.NormeZoEventTypes.isValidType(type)) {
                                            Logger.warn(obj.toString(), new Throwable());
                                            // Unknown types are skipped without affecting the overall state
                                            continue;
                                        }
                                        else {
                                            NormeZoConfiguration.NormeZoPageConf page = getConfiguration().getUiConfByEventType(NormeZoAdvancedListener.NormeZoEventTypes.getById(type));
                                            // An event type with no page configuration counts as
                                            // parsed, so it does not prevent caching.
                                            if(page != null) {
                                                parsed = page.parseFromJson(obj);
                                            } else
                                                parsed = true;
                                        }
                                    } else if (obj != null) {
                                        Logger.warn(obj.toString(), new Throwable());
                                    }
                                    // Once false, cleanState stays false for the rest of the loop;
                                    // a single bad entry blocks the store while later entries
                                    // still update their pages.
                                    cleanState &= parsed;
                                }

                                if(cleanState) {
                                    RulesCache.store(array.toString(), (byte) 2, currLocale);
                                }
                            }//synch end
                        }
                    }
                    catch (Throwable ex) {
                        Logger.error(ex);
                    }
                }

            }, 0L, 30000L, TimeUnit.MILLISECONDS));
        }

    }

    /**
     * Not synchronized itself; its only caller, releaseEngine(), holds engineLock.
     */
    private void setEngine(Engine engine) {
        this.engine = engine;
    }

    /**
     * Called before the count is incremented, so it acts only on the first registration of a
     * session. It first cancels the pending end-of-session report and timeout, so the rules and
     * engine survive a quick return.
     */
    private void startSession() {
        if (this.activeRegistrationCount <= 0) {

            this.sessionTracker.setActive(true);
            cancelReportTask(true);
            cancelTimeout();
            purgeExecutors();

            // Captured on the calling thread before onSessionStart() runs on mainExecutor, so it
            // reflects the state left by the previous session.
            final boolean calendarChanged = getAnalytics().hasPending();

            mainExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    getAnalytics().onSessionStart();
                    if(calendarChanged) {
                        QueuedEvent.insert(getAnalytics());
                    }
                }

            });

            // Rules are reloaded when analytics had pending state or no scheduler exists, for
            // example after the ten-minute timeout cleared it. Scheduling goes through
            // mainExecutor, so it runs after onSessionStart().
            if(calendarChanged || getRulesConfig() == null) {
                mainExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        scheduleRulesRefresh();
                    }
                });
            }

            // Reuses a scheduler that survived the timeout. If none exists, sessionPending stays
            // true and the refresh queued above builds a new one.
            if(!calendarChanged && sessionPending) {
                if(getRulesConfig() != null) {
                    setSessionPending(false);
                    String currLocale = contextRef.get().getResources().getConfiguration().locale.toString();
                    getRulesConfig().initialize(currLocale);
                }
            }

            // Send pending report
            if (calendarChanged) {
                mainExecutor.submit(new Runnable() {

                    public void run() {
                        // The kind-2 SendTask is submitted from mainExecutor, so it is queued only
                        // after the session-start task has run. sessionPending is cleared because
                        // the rules reload replaces the re-initialization.
                        setReportFuture((Future) backgroundExecutor.submit(new SendTask((byte) 2, contextRef)));
                    }

                });
                this.setSessionPending(false);
            }

        }
    }

    /**
     * cancel(true) interrupts a cleanup that is already running; that task checks its interrupt
     * flag before doing any work.
     */
    private void cancelTimeout() {
        if (getTimeoutFuture() != null) {
            getTimeoutFuture().cancel(true);
            setTimeoutFuture(null);
        }
    }

    /**
     * Acts only when no activity remains registered. Example timeline: the last activity
     * unregisters at t=0, the kind-1 report sends at t=15 s, and the rules and engine are released
     * at t=600 s, unless a new registration cancels either one first.
     */
    private void endSession() {
        if (this.activeRegistrationCount <= 0) {
            // isRunning() turns false at once, while the rules and the engine stay alive until the
            // timeout fires.
            this.running = false;
            // the next session reloads the rules from the cache (startSession)
            setSessionPending(true);
            cancelRulesTask(true);
            this.sessionTracker.setActive(false);
            purgeExecutors();

            if (getRulesConfig() != null) {
                getRulesConfig().clearQueue();
            }

            // onSessionEnd() runs synchronously on the caller's thread; onSessionEndAsync() is
            // queued on mainExecutor behind any earlier analytics tasks.
            getAnalytics().onSessionEnd();
            mainExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    getAnalytics().onSessionEndAsync();
                }

            });

            cancelReportTask(true);
            // The 15000 ms delay gives a quick new session the chance to cancel this send through
            // cancelReportTask(true) in startSession().
            setReportFuture((Future) backgroundExecutor.schedule(new SendTask((byte) 1, contextRef), 15000L, TimeUnit.MILLISECONDS));
            setTimeoutFuture((Future) mainExecutor.schedule(new Runnable() {

                @Override
                public void run() {

                    try {
                        // A cancel that arrives while the task is running skips the cleanup.
                        if (Thread.interrupted()) {
                            return;
                        }

                        clearRules();
                        releaseEngine();
                        // Cleared so a later cancelTimeout() finds nothing to cancel.
                        setTimeoutFuture(null);
                    } catch (Throwable ex) {
                        Logger.error(ex);
                    }

                }
            }, 600000L, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Synchronized on this so two threads cannot each generate and store a different id. The
     * preferences are read again inside the lock, so a second caller returns the id the first one
     * stored. Returns "" when the context is gone.
     */
    private synchronized String loadOrCreateUserId() {
        String userId = "";

        if (contextRef.get() != null) {
            SharedPreferences sp = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE);
            userId = sp.getString("NormeZoUserIdParam", null);

            if(userId == null || userId.length() == 0) {
                // No stored user id yet: generate one and store it in the shared preferences
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    userId = new AndroidIdGenerator(contextRef.get()).generate();
                } else {
                    userId = new FallbackIdGenerator(contextRef.get()).generate();
                }

                SharedPreferences.Editor edit = sp.edit();
                edit.putString("NormeZoUserIdParam", userId);
                edit.commit();
            }
        }

        return userId;
    }

    /**
     * Counts registered activities only; fragments never change it. unregisterActivity() sets it
     * back to 0 when it falls to 0 or below.
     */
    private int activeRegistrationCount;

    String getVersionString() {
        return "NormeZo - Release version: " + "1.0.20";
    }

    /**
     * Builds an explicit intent for NormeZoActivity in the host package. The event type id goes
     * into the bundle, and the bundle travels as one nested extra. A caller's bundle is modified
     * in place. FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing NormeZoActivity
     * instead of starting another one.
     */
    Intent createEventIntent(NormeZoAdvancedListener.NormeZoEventTypes eventType, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClassName(packageName, "com.normezo.view.base.NormeZoActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putInt("TR_INTENT_EVENT_TYPE_PARAM", eventType.getId());
        intent.putExtra("TR_INTENT_BUNDLE_PARAM", bundle);
        return intent;
    }

    /**
     * Pauses only an existing engine and never creates one; the reentrant engineLock lets
     * getEngine() run inside this block.
     */
    void pauseEngine() {
        synchronized (engineLock) {
            if (this.engine != null) {
                getEngine().pause();
            }
        }
    }

    /**
     * Returns true unless the activity's runtime class carries the annotation; isAnnotationPresent
     * sees only annotations retained at runtime.
     */
    private boolean shouldInvokeListeners(Activity activity) {
        return(!activity.getClass().isAnnotationPresent(NormeZoAnnotations.NormeZoDontInvokeEventsForListener.class));
    }

    /**
     * Routed through mainExecutor, so setEnabled calls made from the rules thread run in order
     * with the other analytics calls.
     */
    private void notifyAnalyticsState(final boolean enabled) {
        this.mainExecutor.submit(new Runnable() {

            @Override
            public void run() {
                getAnalytics().setEnabled(enabled);
            }

        });
    }

    private boolean shouldCollectAnalytics(Activity activity) {
        return(!activity.getClass().isAnnotationPresent(NormeZoAnnotations.NormeZoDontCollectAnalyticsOnListener.class));
    }

    /**
     * The checks run in a fixed order: failed init, null activity, then missing init. Every
     * Throwable is logged and none reaches the host app.
     */
    void registerActivity(Activity activity) {
        try {
            if(initFailed) {
                Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
            } else if(activity == null) {
                Logger.error("NormeZo - Please use not null Activity");
            } else if (!this.initialized) {
                Logger.error("Please call NormeZo.init(...) in your Application.onCreate() before trying to register NormeZo for " + activity.getClass().getName());
            } else {
                String activityName = IoUtils.getObjectKey(activity);
                // Registering an already registered object key does nothing, so each activity is
                // counted once however often it is registered.
                if (this.activityRegistry.get(activityName) == null) {
                    if (getConfiguration().isLoggingEnabled()) {
                        Logger.debug("[REGISTER ACTIVITY] - " + activity.getClass().getName());
                    }

                    boolean shouldInvokeEvents = shouldInvokeListeners(activity);
                    long startTime = IoUtils.currentTime();
                    setActiveActivity(new TrackedObject<Activity>(activity, shouldInvokeEvents, startTime, activityName));
                    this.running = true;
                    // startSession() sees the count before this increment, so only the first
                    // activity of a session starts one.
                    this.startSession();
                    ++this.activeRegistrationCount;

                    // 3 marks a floating (dialog) window, 1 a regular activity
                    byte activityType = (byte) (activity.getWindow().isFloating() ? 3 : 1);
                    Lifecycle lifecycle = new Lifecycle(getActiveActivity().getInfo(),activityType,activityName);
                    this.activityRegistry.put(activityName, lifecycle);

                    boolean shouldRegisterListeners = shouldCollectAnalytics(activity);

                    // Events are invoked only when both annotations are absent: either annotation
                    // turns them off.
                    if(!shouldRegisterListeners) {
                        shouldInvokeEvents = false;
                    }

                    lifecycle.onRegistered(startTime,activity.getResources().getConfiguration().orientation,shouldInvokeEvents);

                    // An activity registered before any rules have loaded is not attached here;
                    // only a scheduler that already exists learns of it.
                    if (getRulesConfig() != null) {
                        getRulesConfig().attachActivity(getActiveActivity());
                    }

                    if(shouldRegisterListeners) {
                        enqueueRecord(new LifecycleEvent(lifecycle,(byte) 8));

                        WindowCallbackWrapper windowCallback;

                        // Chosen by API level: below 11 the base WindowCallbackWrapper, exactly 11
                        // PhoneWindowCallback, above 11 ModernWindowCallback. The wrapper replaces
                        // the window's callback and is kept on the lifecycle.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            windowCallback = new WindowCallbackWrapper(getActiveActivity().getInfo(),activity);
                        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
                            windowCallback = new PhoneWindowCallback(getActiveActivity().getInfo(),activity);
                        } else {
                            windowCallback = new ModernWindowCallback(getActiveActivity().getInfo(),activity);
                        }

                        lifecycle.setWindowCallback(windowCallback);
                        activity.getWindow().setCallback(windowCallback);

                        // ViewTreeObserver throws IllegalStateException when a listener is added
                        // after the observer is no longer alive, so the layout tracker is attached
                        // only to a live observer. Below API 16 LegacyLayoutTracker is used.
                        if(activity.getWindow().getDecorView().getViewTreeObserver().isAlive()) {

                            GlobalLayoutTracker layoutTracker;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                layoutTracker = new LegacyLayoutTracker(getActiveActivity().getInfo(),activity);
                            } else {
                                layoutTracker = new ModernLayoutTracker(getActiveActivity().getInfo(),activity);
                            }
                            lifecycle.setLayoutTracker(layoutTracker);
                            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutTracker);
                        }

                    }
                }
            }

        }
        catch (Throwable ex) {
            Logger.error("Registering activity failed", ex);
        }
    }

    /**
     * The window callback is restored first, even for an activity that was never registered. If
     * unwrapping fails, the activity itself becomes the callback again, since Activity implements
     * Window.Callback.
     */
    void unregisterActivity(final Activity activity) {
        try {
            if(initFailed) {
                Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
            } else if(activity == null) {
                Logger.error("NormeZo - Please use not null Activity");
            } else if (!this.initialized) {
                Logger.error("Please call NormeZo.init(...) in your Application.onCreate() before trying to unRegister NormeZo for " + activity.getClass().getName());
            } else {
                try {

                    // The wrapper's inner callback is put back; when that is null the activity
                    // itself is used.
                    if(activity.getWindow().getCallback() != null && activity.getWindow().getCallback() instanceof WindowCallbackWrapper) {
                        WindowCallbackWrapper wrapper = (WindowCallbackWrapper) activity.getWindow().getCallback();
                        activity.getWindow().setCallback(wrapper.getCallback());

                        if (activity.getWindow().getCallback() == null) {
                            activity.getWindow().setCallback(activity);
                        }
                    }
                    else {
                        activity.getWindow().setCallback(activity);
                    }

                }
                catch(Throwable ex) {
                    activity.getWindow().setCallback(activity);
                    Logger.error(ex);
                }

                String activityName = IoUtils.getObjectKey(activity);
                Lifecycle lifecycle = this.activityRegistry.get(activityName);
                if (lifecycle == null) {
                    Logger.error("You didn't register " + activity.getClass().getName() + ". Please do it at onStart method, before calling unregister");
                } else {
                    if (getConfiguration().isLoggingEnabled()) {
                        Logger.debug("[UNREGISTER ACTIVITY] - " + activity.getClass().getName());
                    }

                    // The annotation is read again here, so analytics cleanup runs under the same
                    // condition that set it up at registration.
                    boolean shouldCollectAnalytics = shouldCollectAnalytics(activity);

                    lifecycle.onUnregistered(IoUtils.currentTime(),activity.getResources().getConfiguration().orientation);

                    if(shouldCollectAnalytics) {
                        enqueueRecord(new LifecycleEvent(lifecycle,(byte) 9));

                        Lifecycle.Releasable releasable = lifecycle.getReleasable();

                        if(releasable!=null) {
                            // The releasable is detached only from a live observer; a dead
                            // observer needs no removal. lifecycle.release() runs either way.
                            if(activity.getWindow().getDecorView().getViewTreeObserver().isAlive()) {
                                ((GlobalLayoutTracker)releasable).detachFrom(activity.getWindow().getDecorView().getViewTreeObserver());
                            }
                        }

                        lifecycle.release();
                    }

                    // Built from the lifecycle's start time and the object key, then compared with
                    // equals() against the active activity; the active reference is cleared only
                    // on a match, so a newer activity stays active.
                    TrackedObject<Activity> trackedActivity = new TrackedObject<Activity>(activity, true, lifecycle.getStartTime(), activityName);

                    if (getActiveActivity() != null && getActiveActivity().equals(trackedActivity)) {
                        setActiveActivity(null);
                    }

                    if (getRulesConfig() != null) {
                        getRulesConfig().detachActivity(trackedActivity, lifecycle.getDuration());
                    }

                    this.activityRegistry.remove(activityName);
                    --this.activeRegistrationCount;
                    // endSession() runs when the count falls to zero or below, and the count is
                    // then set back to 0.
                    if (this.activeRegistrationCount <= 0) {
                        this.endSession();
                        this.activeRegistrationCount = 0;
                    }
                }
            }
        }
        catch (Throwable ex) {
            Logger.error("Unregister activity failed", ex);
        }
    }

    /**
     * Fragments neither start sessions nor change the count. A repeated registration reuses the
     * existing lifecycle and calls onRegistered() again, unlike activities, which are ignored on
     * repeat. The lifecycle gets the host activity's class key.
     */
    void registerFragment(NormeZoFragment fragment, Activity activity) {
        try {
            if(initFailed) {
                Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
            } else if(activity == null) {
                Logger.error("NormeZo - Please use not null Activity");
            } else if(fragment == null) {
                Logger.error("NormeZo - Please use not null NormeZoFragment");
            } else if (!this.initialized) {
                Logger.error("Please call NormeZo.init(...) in your Application.onCreate() before trying to register NormeZo for " + fragment.getClass().getName());
            } else {
                long startTime = IoUtils.currentTime();
                TrackedObject<NormeZoFragment> trackedFragment = new TrackedObject<NormeZoFragment>(fragment, true, startTime, IoUtils.getObjectKey(fragment), IoUtils.getObjectKey(activity));
                setActiveFragment(trackedFragment);
                Lifecycle lifecycle = this.activityRegistry.get(trackedFragment.getName());

                if (lifecycle == null) {
                    lifecycle = new Lifecycle(trackedFragment.getInfo(), (byte) 2, trackedFragment.getName());
                    this.activityRegistry.put(trackedFragment.getName(), lifecycle);
                }

                lifecycle.onRegistered(startTime,activity.getResources().getConfiguration().orientation,true);
                lifecycle.setClassKey(new ClassKey(activity.getClass()));

                enqueueRecord(new LifecycleEvent(lifecycle,(byte) 8));

                if (getRulesConfig() != null) {
                    getRulesConfig().attachFragment(trackedFragment);
                }
            }
        }
        catch (Throwable ex) {
            Logger.error("Registering fragment failed", ex);
        }
    }

    /**
     * The host activity must still be registered. Example: if the activity is unregistered first,
     * this logs an error and the fragment's registry entry stays.
     */
    void unregisterFragment(NormeZoFragment fragment, Activity activity) {
        try {
            if(initFailed) {
                Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
            } else if(fragment == null) {
                Logger.error("NormeZo - Please use not null NormeZoFragment");
            } else if(activity == null) {
                Logger.error("NormeZo - Please use not null Activity");
            } else if (!this.initialized) {
                Logger.error("Please call NormeZo.init(...) in your Application.onCreate() before trying to unRegister NormeZo for " + fragment.getClass().getName());
            } else {
                String activityName = IoUtils.getObjectKey(activity);
                Lifecycle lifecycle = this.activityRegistry.get(activityName);
                if (lifecycle == null) {
                    Logger.error("Please register the activity with NormeZo before unregistering it's fragment of type " + fragment.getClass().getName());
                } else {

                    String fragmentName = IoUtils.getObjectKey(fragment);

                    lifecycle = this.activityRegistry.get(fragmentName);
                    if (lifecycle == null) {
                        Logger.error("You didn't register " + fragment.getClass().getName() + ". Please do it at onStart method, before calling unregister");
                    } else {
                        lifecycle.onUnregistered(IoUtils.currentTime(), activity.getResources().getConfiguration().orientation);
                        enqueueRecord(new LifecycleEvent(lifecycle, (byte) 9));

                        TrackedObject<NormeZoFragment> trackedFragment = new TrackedObject<NormeZoFragment>(fragment, true, lifecycle.getStartTime(), fragmentName, IoUtils.getObjectKey(activity));

                        if (getActiveFragment() != null && getActiveFragment().equals(trackedFragment)) {
                            setActiveFragment(null);
                        }

                        if (getRulesConfig() != null) {
                            getRulesConfig().detachFragment(trackedFragment, lifecycle.getDuration());
                        }

                        this.activityRegistry.remove(fragmentName);
                    }
                }
            }
        } catch (Throwable ex) {
            Logger.error("Unregister fragment failed", ex);
        }

    }

    /**
     * -1 when the context is gone or no token has been saved yet.
     */
    private long getUserToken() {
        long token = -1;
        if (contextRef.get() != null) {
            SharedPreferences sp = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE);

            if (sp.contains("NormeZoUserToken")) {
                token = sp.getLong("NormeZoUserToken", -1);
            }
        }
        return token;
    }

    /**
     * The common path reads preferences without locking; only a missing or empty id goes through
     * the synchronized loadOrCreateUserId().
     */
    String getUserId() {
        String result = "";
        if (contextRef.get() != null) {
            SharedPreferences sp = contextRef.get().getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE);
            result = sp.getString("NormeZoUserIdParam", null);

            if(result == null || result.length() == 0) {
                result = loadOrCreateUserId();
            }
        }
        return result;
    }

    private Future<SendTask> getReportFuture() {
        return this.reportFuture;
    }

    /**
     * These accessors synchronize on this. rulesFuture and rulesTask are guarded by rulesLock
     * instead, through cancelRulesTask() and scheduleRulesRefresh().
     */
    private synchronized EventScheduler getRulesConfig() {
        return this.rulesConfig;
    }

    private Future<Runnable> getRulesFuture() {
        return this.rulesFuture;
    }

    private synchronized Future<Runnable> getTimeoutFuture() {
        return this.timeoutFuture;
    }

    private synchronized void setRulesConfig(EventScheduler rulesConfig) {
        this.rulesConfig = rulesConfig;
    }

    private synchronized void setReportFuture(Future<SendTask> reportFuture) {
        this.reportFuture = reportFuture;
    }

    private void setRulesFuture(Future<Runnable> rulesFuture) {
        this.rulesFuture = rulesFuture;
    }

    private synchronized void setTimeoutFuture(Future<Runnable> timeoutFuture) {
        this.timeoutFuture = timeoutFuture;
    }

    /**
     * Synchronized on this, like the report getter and setter it calls; the reentrant monitor
     * allows those nested calls.
     */
    private synchronized void cancelReportTask(boolean mayInterruptIfRunning) {
        if (this.getReportFuture() != null) {
            try {
                this.getReportFuture().cancel(mayInterruptIfRunning);
                this.setReportFuture(null);
            } catch (Throwable ex) {
                Logger.error(ex);
            }

        }
    }

    /**
     * Holds rulesLock so clearing the future cannot interleave with scheduleRulesRefresh() storing
     * a new one.
     */
    private void cancelRulesTask(boolean mayInterruptIfRunning) {
        synchronized (this.rulesLock) {
            if (this.getRulesFuture() != null) {
                this.getRulesFuture().cancel(mayInterruptIfRunning);
                this.setRulesFuture(null);
            }

        }
    }

    /**
     * A rules task cancelling itself: nothing happens once a later session's task has replaced
     * it.
     */
    private void cancelRulesTask(Runnable task) {
        synchronized (this.rulesLock) {
            if (this.rulesTask == task) {
                cancelRulesTask(false);
            }
        }
    }

    private void setActiveActivity(TrackedObject<Activity> activeActivity) {
        synchronized (this.stateLock) {
            this.activeActivity = activeActivity;
        }
    }

    synchronized String getApiKey() {
        return this.apiKey;
    }

    synchronized String getAuthKey() {
        return this.authKey;
    }

    private void setActiveFragment(TrackedObject<NormeZoFragment> activeFragment) {
        synchronized (this.stateLock) {
            this.activeFragment = activeFragment;
        }
    }

    /**
     * Returns "" when there is no id or when encoding throws.
     */
    String getEncodedUserId() {
        String userId = "";

        try {
            String storedUserId = getUserId();

            if (!TextUtils.isEmpty(storedUserId)) {
                userId = IoUtils.encode(storedUserId);
            }
        }
        catch(Throwable ex){
            Logger.error(ex);
        }
        return userId;
    }

    /**
     * Creates the engine lazily under engineLock, so after releaseEngine() the next call builds a
     * new one. Returns null, after logging, when construction throws.
     */
    Engine getEngine() {
        Engine result = null;
        try {
            synchronized (this.engineLock) {
                if (this.engine == null) {
                    this.engine = new Engine(getContextRef().get());
                }

                result = this.engine;
            }
        }
        catch(Throwable ex) {
            Logger.error(ex);
        }

        return result;
    }

    /**
     * A failed check throws before initialized is set, so initFailed becomes true and a later call
     * can try again. A failure after the flags are set, for example in DbHelper.init(), leaves
     * both flags true, and later calls only log that init already happened.
     */
    void initialize(String apiKey, String authKey, WeakReference<Context> contextRef, String appName) {
        try {
            if(this.initialized) {
                Logger.error("The service is already initialized, no need to initialize twice");
            } else {

                if(apiKey == null || apiKey.length() == 0)
                {
                    throw new IllegalArgumentException("NormeZo - Please use valid API KEY");
                }

                if(authKey == null || authKey.length() == 0)
                {
                    throw new IllegalArgumentException("NormeZo - Please use valid AUTH KEY");
                }

                if (contextRef == null)
                {
                    throw new IllegalArgumentException("NormeZo - Please use not null application context");
                }

                // A WeakReference whose target was already cleared throws NullPointerException
                // here; the catch records it as a failed init.
                packageName = contextRef.get().getPackageName();

                if(contextRef.get().getPackageManager().checkPermission(Manifest.permission.INTERNET,packageName) == PackageManager.PERMISSION_DENIED)
                {
                    throw new IllegalStateException("Please add the required permission in your manifest file. Missing Permission is android.permission.INTERNET");
                }
                if(contextRef.get().getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,packageName) == PackageManager.PERMISSION_DENIED)
                {
                    throw new IllegalStateException("Please add the required permission in your manifest file. Missing Permission is android.permission.ACCESS_NETWORK_STATE");
                }

                Intent intent = new Intent();
                intent.setClassName(packageName, "com.normezo.view.base.NormeZoActivity");
                // The manifest must declare NormeZoActivity in the host package; an empty query
                // result fails initialization.
                List<ResolveInfo> lst = contextRef.get().getPackageManager().queryIntentActivities(intent, 0);

                if(lst == null || lst.isEmpty()) {
                    throw new IllegalStateException("Please define " + "com.normezo.view.base.NormeZoActivity" + " in your manifest file according to the Integration guide.");
                }


                this.initialized = true;
                this.initFailed = false;

                // The application context is stored instead of the one passed in, so an activity
                // context is not kept.
                this.contextRef = new WeakReference<Context>(contextRef.get().getApplicationContext());

                this.mainExecutor = new ScheduledThreadPoolExecutor(1);
                this.backgroundExecutor = new ScheduledThreadPoolExecutor(1);
                this.activityRegistry = new HashMap<String, Lifecycle>(2);
                this.activeRegistrationCount = 0;
                this.analytics = new Analytics();
                this.apiKey = apiKey;
                this.authKey = authKey;

                this.rulesConfig = null;
                this.timeoutFuture = null;

                DbHelper.init(this.contextRef);

                this.sessionTracker = new EventFlusher();
                // stateLock, engineLock and rulesLock exist only from here on, which is why the
                // entry points check initialized first.
                this.stateLock = new Object();
                this.running = false;
                this.engineLock = new Object();
                getConfiguration().setAppName(appName);
                this.rulesLock = new Object();

            }
        } catch (Throwable ex) {
            this.initFailed = true;
            Logger.error("Failed to initialize Tap Reason sdk",ex);
        }
    }

    void reportEvent(final NormeZoAdvancedListener.NormeZoEventTypes eventType, final NormeZoAdvancedListener.NormeZoEventResult eventResult) {
        reportEventWithSubResult(eventType,eventResult,NormeZoAdvancedListener.NormeZoEventSubResult.NONE);
    }

    /**
     * Synchronized on this. Returns null when no scheduler exists or when building the reports
     * throws.
     */
    synchronized List<RuleReport> getRules() {
        List<RuleReport> rules = null;
        try {
            if (getRulesConfig() != null) {
                rules = getRulesConfig().buildSendTasks();
            }
        }
        catch(Throwable ex) {
            Logger.error(ex);
        }
        return rules;
    }

    void setSessionPending(boolean value) {
        this.sessionPending = value;
    }

    String getAnalyticsSessionId() {
        String result = null;

        // Before initialize() analytics is null, so this logs and returns null.
        if(getAnalytics() == null) {
            Logger.error(new Throwable());
        } else {
            result = getAnalytics().getSessionId();
        }

        return result;
    }

    TrackedObject<Activity> getActiveActivity() {
        synchronized (this.stateLock) {
            return this.activeActivity;
        }
    }

    TrackedObject<NormeZoFragment> getActiveFragment() {
        synchronized (this.stateLock) {
            return this.activeFragment;
        }
    }

    Analytics getAnalytics() {
        return this.analytics;
    }

    /**
     * Hands a key, touch or screen event to the rules engine, when there is one.
     */
    void enqueueEvent(EventScheduler.TimedEvent<?> event) {
        EventScheduler scheduler = getRulesConfig();
        if (scheduler != null) {
            scheduler.enqueue(event);
        }
    }

    void enqueueRecord(Persistable record) {
        this.sessionTracker.enqueue(record);
    }

    /**
     * The work runs on mainExecutor. When EventRecord.store returns false nothing else happens.
     * Otherwise the scheduler is told and any pending report, including the delayed end-of-session
     * send, is replaced by an immediate kind-3 SendTask. Before initialize() mainExecutor is null,
     * and the outer catch logs the failure.
     */
    void reportEventWithSubResult(final NormeZoAdvancedListener.NormeZoEventTypes eventType, final NormeZoAdvancedListener.NormeZoEventResult eventResult, final NormeZoAdvancedListener.NormeZoEventSubResult subEventResult) {
        try {

            if(eventType == null) {
                Logger.error("Please use not null NormeZoEventTypes", null);
            } else if(eventResult == null) {
                Logger.error("Please use not null NormeZoEventResult", null);
            } else {

                this.mainExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!EventRecord.store(eventType, eventResult, subEventResult)) {
                                return;
                            }

                            if (getRulesConfig() != null) {
                                getRulesConfig().onEventFinished(eventType, eventResult);
                            }

                            cancelReportTask(true);

                            setReportFuture((Future<SendTask>) backgroundExecutor.submit(new SendTask((byte) 3, contextRef)));
                        }
                        catch(Throwable ex) {
                            Logger.error(ex);
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            Logger.error("Report Event Result failed with error:", ex);
        }
    }


    /**
     * Both checks only log, and a configuration is still returned. It is created lazily under
     * configLock, which exists from construction, so this works before init.
     */
    final NormeZoConfiguration getConfiguration() {
        if (!this.initialized) {
            Logger.error("Please call NormeZo.init() method before getting configuration");
        }
        if(this.initFailed) {
            Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
        }

        synchronized(this.configLock) {
            if (this.configuration == null) {
                this.configuration = new NormeZoConfiguration();
            }
        }

        return this.configuration;
    }

    /**
     * The location is "NA" when no activity is active or reading its info throws; that exception
     * is swallowed without logging.
     */
    void reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType eventName) {
        String locationKey = "NA";

        try {
            if (getActiveActivity() != null) {
                locationKey = getActiveActivity().getInfo().asString();
            }
        }
        catch(Throwable ex) {}

        reportCustomEventName(eventName, locationKey);
    }

    void reportCustomEventResult(String eventName, NormeZoCustomEvent.NormeZoCustomEventResult eventResult) {
        String locationKey = "NA";

        try {
            if (getActiveActivity() != null) {
                locationKey = getActiveActivity().getInfo().asString();
            }
        }
        catch(Throwable ex) {}

        reportCustomEventResult(eventName, eventResult, locationKey);
    }


    /**
     * Checks run in order: not initialized, failed init, null name. A valid event is queued in the
     * EventFlusher with the current time and the event type's enum name.
     */
    private void reportCustomEventName(final NormeZoCustomEvent.NormeZoCustomEventType eventName, final String locationKey) {
        try {
            if(!this.initialized) {
                Logger.error("Please call NormeZo.init(...) in your Application.onCreate() before trying to report custom event");
            } else if(this.initFailed) {
                Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
            } else if(eventName == null) {
                Logger.error("NormeZo - Please use not null NormeZoCustomEventType");
            } else {
                enqueueRecord(new CustomEventRecord(new ClassKey(locationKey), IoUtils.currentTime(),eventName.name()));
            }
        } catch (Throwable ex) {
            Logger.error("Report Custom Event failed with error:", ex);
        }
    }

    /**
     * An empty or null name is rejected through TextUtils.isEmpty before the result is checked.
     */
    private void reportCustomEventResult(final String eventName, final NormeZoCustomEvent.NormeZoCustomEventResult eventResult, final String locationKey) {
        try {
            if(!this.initialized) {
                Logger.error("Please call NormeZo.init(...) in your Application.onCreate() before trying to report custom event");
            } else if(this.initFailed) {
                Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
            } else if(TextUtils.isEmpty(eventName)) {
                Logger.error("NormeZo - Please use not null custom event name");
            } else if(eventResult == null) {
                Logger.error("NormeZo - Please use not null NormeZoCustomEventResult");
            } else {
                enqueueRecord(new CustomEventRecord(new ClassKey(locationKey), IoUtils.currentTime(), eventName, eventResult));
            }
        } catch (Throwable ex) {
            Logger.error("Report Custom Event failed with error:", ex);
        }
    }

    /**
     * Uses the activity's class name as the location, not the tracked info string that
     * reportCustomEvent() uses.
     */
    void reportCustomEventForActivity(NormeZoCustomEvent.NormeZoCustomEventType eventName, Activity activity) {
        try {
            if (activity == null) {
                Logger.error("NormeZo - Please use not null Activity");

            } else {
                reportCustomEventName(eventName, activity.getClass().getName());
            }
        } catch (Throwable ex) {
            Logger.error("Report Custom Event failed with error:", ex);
        }
    }

    void reportCustomEventResultForActivity(String eventName, NormeZoCustomEvent.NormeZoCustomEventResult eventResult, Activity activity) {

        try {
            if (activity == null) {
                Logger.error("NormeZo - Please use not null Activity");

            } else {
                reportCustomEventResult(eventName, eventResult, activity.getClass().getName());
            }
        } catch (Throwable ex) {
            Logger.error("Report Custom Event failed with error:", ex);
        }
    }
    /**
     * optString gives "" and optLong gives 0 for missing fields, so such a purchase fails the
     * checks in reportInAppBilling(). Example: {"productId":"x","purchaseTime":0} logs the
     * purchaseTimestamp error. The sku argument is passed on as the order id.
     */
    void reportPurchase(JSONObject purchase,String sku,String developerPayload) {
        if (purchase == null) {
            Logger.error("Please use not null purchase data json");
        } else {
            String productId = purchase.optString("productId");
            long purchaseTimestamp = purchase.optLong("purchaseTime");
            int purchaseState = purchase.optInt("purchaseState");
            reportInAppBilling(productId, sku, purchaseTimestamp, purchaseState, developerPayload);
        }
    }

    /**
     * Checks run in order: failed init, not initialized, blank product id, timestamp of 0 or less,
     * purchase state rejected by PurchaseRecord.isValidKind. Only a purchase that passes all of
     * them is queued, stamped with the current time.
     */
    void reportInAppBilling(final String productId, final String orderId, final long purchaseTimestamp, final int purchaseState, final String developerPayload) {

        if(this.initFailed) {
            Logger.error("Errors occured while performing the NormeZo.init() method. Please check the error log that occurs during NormeZo.init() method in your Application.onCreate() method.");
        } else if (!this.initialized) {
            Logger.error("Please call NormeZo.init(...) in your Application.onCreate() before trying to report in app billing event");
        } else if(TextUtils.isEmpty(productId) || productId.trim().length() == 0) {
            Logger.error("Please use not null/empty product SKU value");
        } else if(purchaseTimestamp <= 0) {
            Logger.error("Please use valid purchaseTimestamp value");
        } else if(!PurchaseRecord.isValidKind(purchaseState )) {
            Logger.error("Please use valid purchaseState value");
        } else {
            enqueueRecord(new PurchaseRecord(IoUtils.currentTime(), productId, developerPayload, orderId,
                    purchaseTimestamp, purchaseState));
        }
    }

    /**
     * Null before initialize(); afterwards it wraps the application context.
     */
    WeakReference<Context> getContextRef() {
        return this.contextRef;
    }
}
