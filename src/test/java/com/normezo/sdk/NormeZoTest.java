/*
 * Exercises the NormeZo SDK the way the host app calls it, under a bare Application so no app code
 * runs. Before each test, a fresh NormeZoCore is written by reflection into the static instance
 * field, dropping state earlier tests left in it. NormeZo.init then runs with the application
 * context. Tests register screens and open SDK pages through generateIntentForPage, then click
 * their buttons. They check started intents, event records and rows in the SDK's database. The SDK
 * writes on its own threads, so stored data is checked through await, which idles the main looper
 * and polls; get and set reach private NormeZoCore fields.
 */
package com.normezo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;
import com.normezo.view.base.NormeZoActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NormeZoTest {

    /**
     * The instance installed in setUp; get reads its private fields.
     */
    private NormeZoCore core;
    private Application app;

    @Before
    public void initAsTheAppDoes() throws Exception {
        core = new NormeZoCore(); // the singleton outlives a test
        set("instance", core);
        app = RuntimeEnvironment.getApplication();
        // The last argument becomes the configured app name, as the first test checks through
        // getConf().
        NormeZo.init("YOUR_NORMEZO_APP_KEY", "YOUR_NORMEZO_APP_SECRET",
                new WeakReference<Context>(app.getApplicationContext()), "Telvanor");
    }

    @Test
    public void initWithTheAppManifestSucceeds() throws Exception {
        assertTrue((Boolean) get("initialized"));
        assertFalse((Boolean) get("initFailed"));
        assertEquals("Telvanor", NormeZo.getConf().getAppName());
    }

    @Test
    public void registeredScreenIsTrackedUntilUnregistered() throws Exception {
        // A plain Activity suffices: registering wraps its window callback and starts the core.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NormeZo.register(activity);
        assertTrue(core.isRunning());
        assertTrue(activity.getWindow().getCallback() instanceof WindowCallbackWrapper);

        // Unregistering restores the activity as its own callback, stops the core and schedules a
        // report between 10 and 15 s ahead.
        NormeZo.unRegister(activity);
        assertSame(activity, activity.getWindow().getCallback());
        assertFalse(core.isRunning());
        long sendIn = ((ScheduledFuture<?>) get("reportFuture")).getDelay(TimeUnit.MILLISECONDS);
        assertTrue(sendIn > 10000 && sendIn <= 15000);
        // Both lifecycle rows are written off the main thread, so the test waits for them before
        // checking their order.
        await(() -> rows("SELECT kind FROM lifecycle").size() == 2);
        assertEquals(Arrays.asList("8", "9"), rows("SELECT kind FROM lifecycle"));
    }

    @Test
    public void pagesOpenAndTheirButtonsActAndReport() throws Exception {
        final List<String> told = new ArrayList<>();
        // Records every result the SDK reports as "TYPE RESULT" text, so the test can check what
        // the host app would be told.
        NormeZo.getConf().setOnEventResultListener(new NormeZoOnEventResultListener() {
            public boolean onNormeZoUserFeedback(NormeZoEventTypes type) {
                return false;
            }

            public void onNormeZoEventResult(NormeZoEventTypes type, NormeZoEventResult result) {
                told.add(type + " " + result);
            }
        });
        // Registers resolvers for the store view intent and two SEND targets, so the pages find an
        // app for each action.
        installed(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), "store");
        installed(send("com.google.android.gm"), "com.google.android.gm");
        installed(send("com.whatsapp"), "com.whatsapp");

        // The rate page's first button opens the store page for this package and records a
        // POSITIVE result, which also reaches the listener.
        NormeZoActivity rate = open(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT, new Bundle());
        assertEquals("ENJOYING TELVANOR?", text(rate, R.id.normeZoMainHeaderTxt));
        rate.findViewById(R.id.normeZoOption1Btn).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(rate).getNextStartedActivity().getDataString());
        awaitResult(NormeZoEventTypes.REQUEST_FOR_RATE_EVENT, NormeZoEventResult.POSITIVE);
        assertTrue(told.contains("REQUEST_FOR_RATE_EVENT POSITIVE"));

        // The feedback page is told which mail package to use; its first button starts a mail
        // intent to that package with a fixed subject.
        Bundle mailApp = new Bundle();
        mailApp.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", "com.google.android.gm");
        NormeZoActivity feedback = open(NormeZoEventTypes.FEEDBACK_EVENT, mailApp);
        feedback.findViewById(R.id.normeZoOption1Btn).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("What I like about Telvanor", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text/plain", mail.getType()); // the type the mail app was found with

        // The share page gets the target package, its app type id and the text. The first button
        // starts the share for a result, and the second records and reports POSTPONED.
        Bundle shareApp = new Bundle();
        shareApp.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", "com.whatsapp");
        shareApp.putInt("TR_INTENT_APP_TYPE_PARAM", NormeZoGeneralCons.NormeZoAppType.WHATSAPP.getId());
        shareApp.putString("TR_INTENT_TEXT_TO_SHARE_PARAM", "Try Telvanor");
        NormeZoActivity share = open(NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT, shareApp);
        share.findViewById(R.id.normeZoOption1BtnLayout).performClick();
        Intent shared = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals("Try Telvanor", shared.getStringExtra(Intent.EXTRA_TEXT));
        share.findViewById(R.id.normeZoOption2BtnLayout).performClick();
        awaitResult(NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT, NormeZoEventResult.POSTPONED);
        assertTrue(told.contains("SHARE_APP_TO_WHATSAPP_EVENT POSTPONED"));
    }

    @Test
    public void customEventsAndPurchasesAreStored() throws Exception {
        NormeZo.register(Robolectric.buildActivity(Activity.class).setup().get());
        // Only the sku1 and sku2 calls are expected to leave a purchase row; the first two calls
        // leave none.
        NormeZo.reportInAppBilling("", "order0", 1000L, 0, "payload0");
        NormeZo.reportInAppBilling("sku0", "order0", 1000L, 3, "payload0");
        NormeZo.reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType.POSITIVE_FEEDBACK);
        NormeZo.reportCustomEvent("level done", NormeZoCustomEvent.NormeZoCustomEventResult.POSITIVE);
        NormeZo.reportInAppBilling("sku1", "order1", 1000L, 1, "payload1");
        // The JSON form carries product id, time and state inside the purchase object, with order
        // id and payload passed apart.
        NormeZo.reportInAppBilling(new JSONObject().put("productId", "sku2").put("purchaseTime", 2000L)
                .put("purchaseState", 2), "order2", "payload2");

        // Rows arrive from a worker thread, so the test waits for two, then checks them in rowid
        // order. Custom events are read as label and result joined by a space.
        await(() -> rows("SELECT product_id FROM purchases").size() == 2);
        assertEquals(Arrays.asList("sku1", "sku2"), rows("SELECT product_id FROM purchases ORDER BY rowid"));
        assertEquals(Arrays.asList("POSITIVE_FEEDBACK 0", "level done 1"),
                rows("SELECT label || ' ' || result FROM custom_events ORDER BY rowid"));
    }

    @Test
    public void configuredSettingsShowOnThePage() throws Exception {
        // A file: URI of a drawable in the source tree; it is the page's top icon and also the key
        // under which the engine caches it.
        String icon = new File("src/main/res/drawable/tap_reason_9.png").toURI().toString();
        NormeZo.getConf().setSupportEmail("help@telvanor.example");
        // The setters chain on the feedback page's UI config. The title is shown upper-cased
        // ("Tell us" becomes "TELL US") in the set color.
        NormeZo.getConf().getUiConfByEventType(NormeZoEventTypes.FEEDBACK_EVENT).setMainTitle("Tell us")
                .setMainTitleTextColor(0xFF123456).setOption1BtnText("Love it").setTopIconDrawable(icon);
        installed(send("com.google.android.gm"), "com.google.android.gm");
        Bundle mailApp = new Bundle();
        mailApp.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", "com.google.android.gm");

        NormeZoActivity page = open(NormeZoEventTypes.FEEDBACK_EVENT, mailApp);
        TextView title = page.findViewById(R.id.normeZoMainHeaderTxt);
        assertEquals("TELL US", title.getText().toString());
        assertEquals(0xFF123456, title.getCurrentTextColor());
        assertEquals("Love it", text(page, R.id.normeZoOption1BtnTxt));
        // The icon loads in the background, so the test waits until the engine has it cached
        // before going on.
        await(() -> core.getEngine().getCached(icon) != null);
        // The configured support address becomes the first EXTRA_EMAIL recipient of the feedback
        // mail.
        page.findViewById(R.id.normeZoOption1Btn).performClick();
        assertEquals("help@telvanor.example",
                shadowOf(page).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("NormeZo - Release version: 1.0.20", NormeZo.version());
        // Clearing the drawable cache removes the icon, so the same key now returns null.
        NormeZo.clearDrawablesCache();
        assertNull(core.getEngine().getCached(icon));
    }

    @Test
    public void aButtonSetBackToRegularIsNoLongerBold() throws Exception {
        installed(send("com.google.android.gm"), "com.google.android.gm");
        Bundle mailApp = new Bundle();
        mailApp.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", "com.google.android.gm");
        // Kept as a controller so the page can be paused and resumed. The option starts bold;
        // after the setting changes, a pause and resume shows it regular.
        ActivityController<NormeZoActivity> page = Robolectric.buildActivity(NormeZoActivity.class,
                NormeZo.generateIntentForPage(NormeZoEventTypes.FEEDBACK_EVENT, mailApp)).setup();
        TextView option = page.get().findViewById(R.id.normeZoOption1BtnTxt);
        assertEquals(Typeface.BOLD, option.getTypeface().getStyle());

        NormeZo.getConf().getUiConfByEventType(NormeZoEventTypes.FEEDBACK_EVENT).setOption1BtnTextIsBold(false);
        page.pause().resume();
        assertEquals(Typeface.NORMAL, option.getTypeface().getStyle());
    }

    @Test
    public void anImageIsSharedAsAFileOnlyWithTheStoragePermissions() throws Exception {
        installed(send("com.whatsapp"), "com.whatsapp");
        // With mounted external storage and the app's declared permissions in place, the share
        // carries the image as a file URI.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File image = new File(app.getFilesDir(), "telvanor.png");
        assertTrue(image.createNewFile());
        Bundle shareApp = new Bundle();
        shareApp.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", "com.whatsapp");
        shareApp.putInt("TR_INTENT_APP_TYPE_PARAM", NormeZoGeneralCons.NormeZoAppType.WHATSAPP.getId());
        shareApp.putString("TR_INTENT_IMG_TO_SHARE_PARAM", image.getPath());
        assertEquals(Uri.fromFile(image), shared(shareApp).getParcelableExtra(Intent.EXTRA_STREAM));

        // Emptying the package's requested permissions is the only change, and the share then goes
        // out with no stream.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        assertNull(shared(shareApp).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens a share page, presses its first option and returns the intent it started for a result.
     */
    private Intent shared(Bundle params) {
        NormeZoActivity share = open(NormeZoEventTypes.SHARE_APP_TO_WHATSAPP_EVENT, params);
        share.findViewById(R.id.normeZoOption1BtnLayout).performClick();
        return shadowOf(share).getNextStartedActivityForResult().intent;
    }

    /**
     * Builds the page from the SDK's own intent for the event type and parameters, taken through
     * setup().
     */
    private NormeZoActivity open(NormeZoEventTypes type, Bundle params) {
        return Robolectric.buildActivity(NormeZoActivity.class, NormeZo.generateIntentForPage(type, params)).setup().get();
    }

    /**
     * A text/plain SEND intent aimed at one package, the form used to make mail and share apps
     * resolve.
     */
    private static Intent send(String pkg) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg);
    }

    /**
     * Makes the intent resolve to a default activity named pkg.Main in package pkg, so the SDK
     * finds that app installed.
     */
    private void installed(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.isDefault = true;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the last EventRecord for the type holds the result; a null record means nothing
     * has been recorded yet.
     */
    private void awaitResult(final NormeZoEventTypes type, final NormeZoEventResult result) throws Exception {
        await(() -> {
            EventRecord last = EventRecord.getLastRecord(type);
            return last != null && last.getResult() == result;
        });
    }

    /** The SDK writes on its own threads: wait up to 10 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Each round idles the main looper so work posted back from worker threads runs, then
        // sleeps 50 ms; the assertion fails once 10 s have passed.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Runs raw SQL on the SDK's database and returns the first column of each row as text, closing
     * the cursor after reading.
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = DbHelper.getInstance().getDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) rows.add(cursor.getString(0));
        cursor.close();
        return rows;
    }

    /**
     * Reads a private field of core by name.
     */
    private Object get(String name) throws Exception {
        Field field = NormeZoCore.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(core);
    }

    /**
     * Setting with a null target writes a static field, so only static NormeZoCore fields such as
     * instance can be written this way.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = NormeZoCore.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
