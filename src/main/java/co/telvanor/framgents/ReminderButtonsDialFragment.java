/*
 * Inflates one fixed layout into the given container without attaching it, and adds no listeners
 * or other behaviour of its own.
 */
package co.telvanor.framgents;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.telvanor.R;

public class ReminderButtonsDialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.reminder_contact_buttons_dialer_layout, container, false);
    }
}
