/*
 * Support-library FragmentActivity base that gives subclasses a new CwcUiHelper, which stays null
 * until onCreate runs.
 */
package com.quatezo.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class CwcBaseFragmentActivity extends FragmentActivity {
    protected CwcUiHelper uiHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new CwcUiHelper();
    }
}
