/*
 * Hosts a rule page as a borderless, transparent popup and forwards lifecycle, click and key
 * callbacks to it. onCreate reads the params bundle from the launching intent, picks a
 * NormeZoRulePageBase by the event type stored in it, and lets that page parse the bundle, keeping
 * the outcome in validData. Every later callback checks validData first, so when creation failed
 * rulePage is never touched and a click or activity result just finishes the activity.
 * Registration with NormeZo spans onStart to onStop, and the drawable cache is cleared in
 * onDestroy.
 */
package com.normezo.view.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAnnotations;
import com.normezo.view.pages.NormeZoRulePageBase;
import com.normezo.view.util.NormeZoUtils;

@NormeZoAnnotations.NormeZoDontCollectAnalyticsOnListener
@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public final class NormeZoActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private static final String MISSING_PARAMS_BUNDLE_MESSAGE = "NormeZoActivity - Please make sure that params bundle exists in the intent";

    /**
     * Set only in onCreate from the page's parseBundle result; it stays false whenever the bundle,
     * the event type or the page lookup is missing, and it guards every use of rulePage.
     */
    private boolean validData = false;
    /**
     * Null until onCreate finds a page for the event type and may stay null; every read of it sits
     * behind a validData check.
     */
    private NormeZoRulePageBase rulePage = null;

    /**
     * Fills the query string with the literal "popup", the current page's style type id and the
     * configured app name; it dereferences rulePage, so it is only reached from onClick after
     * validData was checked.
     */
    private String generateUrlForClickOnPoweredByWaterMark() {
        return String.format("https://www.popup-sdk.example/?utm_source=sdk&utm_medium=%s&utm_campaign=%s&utm_content=%s",
                "popup",
                rulePage.getStyleTypeId(),
                NormeZo.getConf().getAppName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no valid page the result is dropped and the activity closes; otherwise the activity
        // is finished first and the result is still passed to super and then to the page.
        if (!validData) {
            finish();
        } else {
            finish();
            super.onActivityResult(requestCode, resultCode, data);
            rulePage.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (!validData) {
            finish();
        } else {
            //  Open the "powered by" link in a browser
            if (view.getId() == R.id.normeZoPoweredByWatermarkImg) {
                String urlForClickOnPoweredByWaterMark = generateUrlForClickOnPoweredByWaterMark();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlForClickOnPoweredByWaterMark));
                startActivity(browserIntent);
            } else {
                // Any other view is one of the page's own controls, and the page decides what
                // happens, including whether to finish the activity.
                rulePage.onClick(this, view);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Bundle params = null;
        // A missing extra and an empty bundle log the same message and leave validData false.
        if (!getIntent().hasExtra("TR_INTENT_BUNDLE_PARAM")) {
            Log.e("NormeZo", MISSING_PARAMS_BUNDLE_MESSAGE);
        } else {
            params = getIntent().getBundleExtra("TR_INTENT_BUNDLE_PARAM");
            if (params == null || params.isEmpty()) {
                Log.e("NormeZo", MISSING_PARAMS_BUNDLE_MESSAGE);
            } else {
                //  Automatically parse the event type from the bundle
                if (params.containsKey("TR_INTENT_EVENT_TYPE_PARAM")) {
                    NormeZoAdvancedListener.NormeZoEventTypes eventType = NormeZoAdvancedListener.NormeZoEventTypes.getById(params.getInt("TR_INTENT_EVENT_TYPE_PARAM"));
                    rulePage = NormeZoRulePageBase.createPageByEventType(eventType, params);

                    if (rulePage == null) {
                        Log.e("NormeZo", "Can't find page for event type " + eventType.name() + " , unknown event type. Please make sure that you are using the latest version of the SDK");
                    } else {
                        // Only a page whose bundle parsed successfully gets its onCreate call with
                        // this activity.
                        validData = rulePage.parseBundle();
                        if (validData) {
                            rulePage.onCreate(this, this);
                        } else {
                            Log.e("NormeZo", "Can't open Activity for event type, the bundle parameters are incomplete. Check the logs for error message.");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        NormeZo.clearDrawablesCache();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!validData) {
            return super.onKeyDown(keyCode, event);
        } else {
            // The page sees every key first, but nothing it does changes the return value; the
            // default handling, such as Back closing the activity, always runs afterwards.
            rulePage.onKeyDown(this, keyCode, event);

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (validData)
            rulePage.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NormeZo.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NormeZo.unRegister(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN on a valid page is examined; a true result from isOutOfBounds consumes
        // the touch, and everything else is passed on.
        if (!validData || event.getAction() != MotionEvent.ACTION_DOWN)
            return false;

        return NormeZoUtils.isOutOfBounds(event, this, getWindow());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setContentView(int layoutResID) {

        // requestFeature must run before any content is set or Android throws, so this override
        // requests it before delegating.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layoutResID);

        // A transparent window background leaves only the inflated layout visible, as a popup over
        // the previous screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On Honeycomb and later the framework flag keeps outside touches from closing the popup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        } else {
            // Activity should not be finished after clicking outside of its
            // bounds, handled manually before Honeycomb
            getWindow().getDecorView().setOnTouchListener(this);
        }
    }

}
