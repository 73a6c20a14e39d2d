/*
 * Fragment showing the tutorial_screen_6 layout. Inflating with attachToRoot false leaves adding
 * the view to the container to the fragment framework.
 */
package co.telvanor.magic.stripe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.telvanor.R;

public class GetPaymentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial_screen_6, container, false);
    }
}
