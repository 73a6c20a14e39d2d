/*
 * Base activity that gives subclasses a new CwcUiHelper, set once onCreate has run.
 */
package com.quatezo.android.ui;

import android.app.Activity;
import android.os.Bundle;

public class CwcBaseActivity extends Activity {
    protected CwcUiHelper uiHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new CwcUiHelper();
    }
}
