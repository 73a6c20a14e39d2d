/*
 * Checks that starting and stopping a CwcAnalyticsFragmentActivity, and then logging one event
 * through AnalyticsHandler, reaches both Flurry and Google Analytics in that order. The
 * FlurryCalls shadow replaces FlurryAgent's static methods and turns each call into one string in
 * a shared list. The Google Analytics hits are read back and flattened into strings in the same
 * way. Each side is then checked by comparing two ordered lists.
 */
package co.telvanor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.analytics.CwcAnalyticsFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ClickmeApp, as the manifest makes it, hands an activity's start and end and a logged event to
 * both tools: Flurry (its calls recorded by the shadow below) and Google Analytics (the stand-in
 * keeps its hits).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.FlurryCalls.class, instrumentedPackages = "com.flurry.android")
public class AnalyticsTest {

    @Implements(FlurryAgent.class)
    public static class FlurryCalls {
        /**
         * Nothing here clears the list, and the one test compares it whole, so it must start
         * empty.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void onStartSession(Context context) {
            // Only the context's simple class name is recorded, giving "start
            // CwcAnalyticsFragmentActivity" for the activity under test.
            calls.add("start " + context.getClass().getSimpleName());
        }

        @Implementation
        protected static void onEndSession(Context context) {
            calls.add("end " + context.getClass().getSimpleName());
        }

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String id, Map<String, String> params) {
            // Only the event_value entry is kept and other parameters are dropped. The expected
            // "reminder_time_now 42" shows that logEvent's second argument arrives under that key.
            calls.add(id + " " + params.get("event_value"));
            // Reports the event as recorded, so the caller sees a success status.
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }

    @Test
    public void activityStartEndAndEventReachFlurryAndGoogleAnalytics() {
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // stop() ends it, which gives exactly one start call and one end call.
        Robolectric.buildActivity(CwcAnalyticsFragmentActivity.class).setup().stop();
        Map<String, String> extra = new HashMap<>();
        extra.put("has_Text", "true");
        // has_Text travels as an extra parameter; only the Google Analytics hit is checked for it.
        AnalyticsHandler.getInstance().logEvent("reminder_time_now", "42", extra);

        assertEquals(List.of("start CwcAnalyticsFragmentActivity", "end CwcAnalyticsFragmentActivity",
                "reminder_time_now 42"), FlurryCalls.calls);
        List<String> hits = new ArrayList<>();
        // Missing keys read as null, so each line prints "null" for the fields a hit lacks.
        // Activity hits carry no category, value or has_Text, and the event hit carries no
        // event_name or activity name.
        for (Map<String, String> hit : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getHits()) {
            hits.add(hit.get("event_name") + " " + hit.get("event_activity_name") + " " + hit.get("category")
                    + " " + hit.get("value") + " " + hit.get("has_Text"));
        }
        assertEquals(List.of("activity_start CwcAnalyticsFragmentActivity null null null",
                "activity_end CwcAnalyticsFragmentActivity null null null",
                "null null reminder_time_now 42 true"), hits);
    }
}
