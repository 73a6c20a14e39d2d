/*
 * Runs the SDK end to end on Robolectric against a server object that serves the rules file and a
 * folder of images, and records what reaches /rules and /report. Each test writes the JSON to
 * serve with write(), built from rule() and step(). It then starts ReminderTimeSelectionActivity
 * through start() and polls with await() while the SDK's own threads work. newProcess() imitates a
 * restart: it stops the old core's executors and puts a fresh NormeZoCore into the private static
 * instance field before calling NormeZo.init again, so the database, preferences and rules cache
 * carry over. core() reaches these private fields by reflection, so renaming them in NormeZoCore
 * breaks these tests.
 */
package com.normezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import co.telvanor.ReminderTimeSelectionActivity;

import standin.normezo.NormeZoServerStandIn;

import com.normezo.R;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.view.base.NormeZoActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK's server half, through the app's main screen and the server stand-in: rules in, pages
 * out, reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesAndReportsTest {

    /**
     * The text rule() puts into each rule's "D" array, the same as the simple name of the activity
     * that start() opens.
     */
    private static final String SCREEN = "ReminderTimeSelectionActivity";
    /** Every hour of the day: a time frame that always holds. */
    private static final String ALL_DAY = step(9, 15, 2, "RULE_STEP_PARAM_DAY_TIME_FRAME", 3,
            "[0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23]");
    /** The rate page's title, and its top icon from the server's images. */
    private static final String RATE_PAGE = "\"A\":[{\"A\":1,\"id\":7,\"C\":1,\"B\":[{\"A\":3,\"B\":\"Rate %s now\"},"
            + "{\"A\":1,\"B\":\"1\"},{\"A\":2,\"B\":\"tap_reason_9\"}]}]";

    /**
     * Holds the rules file and is also the server's root, so files copied into it are served.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private NormeZoServerStandIn server;
    private File rules;

    @Before
    public void startServerAndApp() throws Exception {
        // Created empty; each test fills it through write() before starting the screen.
        rules = dir.newFile("rules.json");
        server = NormeZoServerStandIn.start(rules, dir.getRoot());
        Context app = RuntimeEnvironment.getApplication();
        // Written before newProcess(), so the SDK's requests go to this server from the first one.
        app.getSharedPreferences("NormeZoSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString(Request.HOST_SETTING, server.host()).commit();
        app.getSharedPreferences("clickme", Context.MODE_PRIVATE).edit().putBoolean("isNeedToShowTutorial", false).commit();
        newProcess();
    }

    @After
    public void stop() throws Exception {
        endProcess();
        // Runs after endProcess(), so the old core's threads are already shut down when it is
        // replaced.
        core("instance").set(null, new NormeZoCore()); // for the next app to start
        server.stop();
    }

    /** Job 1: the rules come from the server into the cache; the next start without it uses the cache. */
    @Test
    public void rulesFromTheServerAreCachedForAStartWithoutIt() throws Exception {
        // One type 1 rule, id 11, on SCREEN with no delay and only the all-day step, plus the rate
        // page.
        String body = "{\"rules\":[" + rule(11, 1, SCREEN, 0, ALL_DAY) + "],\"B\":[{\"C\":1,\"A\":1,\"B\":[2]}],"
                + RATE_PAGE + "}";
        write(body);
        assertEquals(1, pageOpenedOn(start()));
        // The app key is the one newProcess() passes to NormeZo.init.
        assertTrue(server.received("/rules").get(0).contains("YOUR_NORMEZO_APP_KEY"));
        // The cache keeps only the "rules" array, and it is compared in JSONObject's own
        // serialisation of the body.
        assertEquals(new JSONObject(body).getJSONArray("rules").toString(), RulesCache.load((byte) 1).getData());

        // With the server gone, the second start can only take its rules from RulesCache.
        server.stop();
        newProcess();
        assertEquals(1, pageOpenedOn(start()));
        // The page's "Rate %s now" gets the app name passed to NormeZo.init, which gives this
        // text.
        assertEquals("Rate Telvanor now", NormeZo.getConf().getUiConfByEventType(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT).getMainTitle());
    }

    /** Job 2: the second visit of the screen completes the rate rule; other screens' and suppressed rules stay shut. */
    @Test
    public void visitsCompleteARuleThatOpensItsPageOnItsScreen() throws Exception {
        String visits = step(8, 3, 1, "RULE_STEP_PARAM_COUNT", 7, "2");
        // Rule 21 (type 1, 1 s delay, count step of "2" plus all day), rule 22 on a screen this
        // test never opens, and rule 23 (type 6) on SCREEN.
        write("{\"rules\":[" + rule(21, 1, SCREEN, 1, visits, ALL_DAY) + "," + rule(22, 2, "SettingsActivity", 0, ALL_DAY)
                + "," + rule(23, 6, SCREEN, 0, ALL_DAY) + "],\"B\":[{\"C\":2,\"A\":2,\"B\":[6]}]," + RATE_PAGE + "}");
        NormeZo.reportEventResult(NormeZoEventTypes.FEEDBACK_EVENT, NormeZoEventResult.POSTPONED);
        ActivityController<ReminderTimeSelectionActivity> screen = start();
        // First visit: the rules are cached and one visit is counted.
        await(() -> RulesCache.load((byte) 1) != null && DbHelper.getInstance().count(Queries.COUNT_VISITS) == 1);
        // Rule 21 activates after 1 s, so 2 s of waiting shows that one visit still opens no page.
        Thread.sleep(2000);
        assertNull(startedPage(screen.get()));

        // The restart makes the second visit, which meets the count of 2.
        screen.pause().stop().restart().resume();
        assertEquals(1, pageOpenedOn(screen));
        StringBuilder reported = new StringBuilder();
        // Joins all pending reports so that a single contains() can find rule 23's entry.
        for (RuleReport report : RuleReport.pending()) reported.append(report.toJson());
        assertTrue(reported.toString().contains("\"rule\":23,\"flag\":4"));
    }

    /** Job 3: the page shows the server's icon; the answer goes to the server with the stored records, then marked sent. */
    @Test
    public void anAnswerOnThePageUploadsTheRecords() throws Exception {
        // The file name is the one RATE_PAGE gives its icon, so the server can serve it.
        Files.copy(new File("src/main/res/drawable/tap_reason_9.png").toPath(), new File(dir.getRoot(), "tap_reason_9.png").toPath());
        write("{\"rules\":[" + rule(31, 1, SCREEN, 0, ALL_DAY) + "]," + RATE_PAGE + "}");
        ActivityController<ReminderTimeSelectionActivity> screen = start();
        pageOpenedOn(screen);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + screen.get().getPackageName()));
        installed(store, "store");
        NormeZoActivity page = Robolectric.buildActivity(NormeZoActivity.class, startedIntent).setup().get();
        // The icon must be in the engine's cache under the server's graphics URL before the option
        // is tapped.
        await(() -> DbHelper.getInstance().count(Queries.COUNT_VISITS) == 1
                && NormeZoCore.getInstance().getEngine().getCached("http://res.sdk.example/graphics/tap_reason_9.png") != null);
        page.findViewById(R.id.normeZoOption1Btn).performClick();

        await(() -> reports().contains("{\"type\":1,\"result\":4"));
        assertTrue(reports().contains(ReminderTimeSelectionActivity.class.getName()));
        // Every lifecycle row must end up with sent = 1 after the upload.
        await(() -> DbHelper.getInstance().count("SELECT COUNT(*) FROM lifecycle WHERE sent = 0") == 0);
    }

    /** Job 4: 15 s after the last screen stops, the session's report reaches the server. */
    @Test
    public void theSessionReportArrives15sAfterTheLastScreenStops() throws Exception {
        // An empty object means no rules, so only the session report is under test.
        write("{}");
        ActivityController<ReminderTimeSelectionActivity> screen = start();
        await(() -> DbHelper.getInstance().count(Queries.COUNT_VISITS) == 1);
        screen.pause().stop();
        long stopped = System.currentTimeMillis();
        // Waits up to 20 s, past the 15 s the report needs; the default of 10 s would time out.
        await(() -> reports().contains("\"mode\":1"), 20000);
        // 14500 ms leaves 500 ms of slack below the 15 s.
        assertTrue(System.currentTimeMillis() - stopped >= 14500);
        assertTrue(reports().contains("\"kind\":9"));
        await(() -> DbHelper.getInstance().count("SELECT COUNT(*) FROM lifecycle WHERE sent = 0") == 0);
    }

    /** A page that can't open (feedback with no e-mail app) ends its event, so the engine isn't left waiting. */
    @Test
    public void aPageThatCantOpenEndsItsEvent() throws Exception {
        // Unlike the answer test, nothing is registered with installed() here, so the page of this
        // type 2 rule cannot open.
        write("{\"rules\":[" + rule(41, 2, SCREEN, 0, ALL_DAY) + "]}");
        start();
        await(() -> EventRecord.getLastRecord(NormeZoEventTypes.FEEDBACK_EVENT) != null);
        assertEquals(NormeZoEventResult.INTERNAL_ERROR, EventRecord.getLastRecord(NormeZoEventTypes.FEEDBACK_EVENT).getResult());
    }

    /** One double tap on the screen reaches the rules as one double tap, whatever the steps ask for. */
    @Test
    public void aDoubleTapIsQueuedForTheRulesOnce() throws Exception {
        // The step asks for a count of 5, but the test reads the queue and not the rule, so that
        // value does not matter.
        write("{\"rules\":[" + rule(51, 1, SCREEN, 0, step(52, 2, 1, "RULE_STEP_PARAM_COUNT", 7, "5"), ALL_DAY) + "]," + RATE_PAGE + "}");
        Window.Callback window = start().get().getWindow().getCallback();
        Field ready = EventScheduler.class.getDeclaredField("ready"), queue = EventScheduler.class.getDeclaredField("eventQueue");
        ready.setAccessible(true);
        queue.setAccessible(true);
        // The scheduler is NormeZoCore's rulesConfig field; the touches are sent only once its
        // ready flag is true.
        await(() -> core("rulesConfig").get(NormeZoCore.getInstance()) != null && ready.getBoolean(core("rulesConfig").get(NormeZoCore.getInstance())));
        long t = SystemClock.uptimeMillis();
        // Timings: down at t, up at t+60 (down time t), down at t+120, up at t+180 (down time
        // t+120), so two 60 ms taps 120 ms apart.
        for (int i = 0; i < 4; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 120, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
        }
        int doubleTaps = 0;
        // Read straight after dispatch; only TouchGestureEvents of kind 2 count.
        for (Object event : (Collection<?>) queue.get(core("rulesConfig").get(NormeZoCore.getInstance()))) {
            if (event instanceof TouchGestureEvent && ((TouchGestureEvent) event).getKind() == 2) doubleTaps++;
        }
        assertEquals(1, doubleTaps);
    }

    /** A session's end interrupts a request's pause between retries: the interrupt stays for the task to see. */
    @Test
    public void anInterruptDuringTheRetryPauseIsKept() throws Exception {
        server.stop();
        // Set before send(), so the flag is already up when the request reaches its pause between
        // retries.
        Thread.currentThread().interrupt();
        // The server is stopped, so every attempt fails and send() gives null.
        assertNull(new RetryingHttpClient().send(new Request((byte) 2, Request.serverHost(), "/rules") {
        }));
        // Thread.interrupted() also clears the flag, so it does not carry over to the next test on
        // this thread.
        assertTrue(Thread.interrupted());
    }

    /**
     * Set by pageOpenedOn(); the answer test builds the page from it.
     */
    private Intent startedIntent;

    private ActivityController<ReminderTimeSelectionActivity> start() {
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(ReminderTimeSelectionActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** Waits for the screen to start the SDK's page; returns the page's event type. */
    private int pageOpenedOn(ActivityController<? extends Activity> screen) throws Exception {
        // Assigns startedIntent as a side effect and allows 20 s, as a rule may wait before
        // opening its page.
        await(() -> (startedIntent = startedPage(screen.get())) != null, 20000);
        return startedIntent.getBundleExtra("TR_INTENT_BUNDLE_PARAM").getInt("TR_INTENT_EVENT_TYPE_PARAM");
    }

    private static Intent startedPage(Activity screen) {
        // getNextStartedActivity() removes each intent it returns, so intents for other activities
        // are dropped and a later call sees only newer starts.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (NormeZoActivity.class.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private String reports() {
        return String.join("\n", server.received("/report"));
    }

    private void write(String json) throws Exception {
        Files.write(rules.toPath(), json.getBytes("UTF-8"));
    }

    /**
     * For example, rule(11, 1, SCREEN, 0, ALL_DAY) gives
     * {"id":11,"ruleActionType":1,"timeToActivateInSeconds":0,"D":["ReminderTimeSelectionActivity"],"steps":[...]}.
     */
    private static String rule(int id, int type, String screen, int delay, String... steps) {
        return "{\"id\":" + id + ",\"ruleActionType\":" + type + ",\"timeToActivateInSeconds\":" + delay
                + ",\"D\":[\"" + screen + "\"],\"steps\":[" + String.join(",", steps) + "]}";
    }

    /**
     * JSONObject.quote turns every value into a JSON string, so the count "2" goes out as "2" and
     * the hour list as one string rather than an array.
     */
    private static String step(int id, int type, int level, String param, int operator, String value) {
        return "{\"id\":" + id + ",\"stepType\":" + type + ",\"stepLevel\":" + level + ",\"params\":[{\"name\":\""
                + param + "\",\"operator\":" + operator + ",\"value\":" + JSONObject.quote(value) + "}]}";
    }

    private void installed(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A new process: a fresh SDK core, initialised as the app does, on the same stored data. */
    private void newProcess() throws Exception {
        // The old core's threads stop first, so after the swap only the fresh core's threads run.
        endProcess();
        // The field is static, so set() takes null as its target.
        core("instance").set(null, new NormeZoCore());
        NormeZo.init("YOUR_NORMEZO_APP_KEY", "YOUR_NORMEZO_APP_SECRET",
                new WeakReference<Context>(RuntimeEnvironment.getApplication()), "Telvanor");
    }

    /** Stops the threads of the SDK core, as the end of its process would. */
    private static void endProcess() throws Exception {
        NormeZoCore core = NormeZoCore.getInstance();
        // Null checks cover a core whose executors have not been created yet.
        for (String executor : new String[]{"mainExecutor", "backgroundExecutor"}) {
            ExecutorService threads = (ExecutorService) core(executor).get(core);
            if (threads != null) threads.shutdownNow();
        }
        EventScheduler rules = (EventScheduler) core("rulesConfig").get(core);
        if (rules != null) rules.reset();
        Object flusher = core("sessionTracker").get(core);
        if (flusher != null) {
            // EventFlusher's scheduler is private too, so it is reached the same way.
            Field scheduler = EventFlusher.class.getDeclaredField("scheduler");
            scheduler.setAccessible(true);
            ((ExecutorService) scheduler.get(flusher)).shutdownNow();
        }
    }

    private static Field core(String name) throws Exception {
        Field field = NormeZoCore.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        await(done, 10000);
    }

    /** The SDK works on its own threads; the main looper runs what they post to the screen. */
    private static void await(Callable<Boolean> done, long millis) throws Exception {
        // Polls every 50 ms and fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + millis;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what the SDK's threads have posted to the main thread, such as starting the
            // page.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
