/*
 * Fragment whose view is inflated from a layout resource chosen through a chained setter before
 * the fragment is shown.
 */
package com.quatezo.android.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatezo.console.ConsoleStreams;

public class CwcBasicFragment extends Fragment {
    protected ConsoleStreams helper = new ConsoleStreams();
    /**
     * -1 marks that no layout was set; onCreateView then returns null and the fragment has no
     * view.
     */
    int layoutResId = -1;


    public CwcBasicFragment setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (layoutResId != -1) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(layoutResId, container, false);
            return rootView;
        }
        return null;
    }
}
