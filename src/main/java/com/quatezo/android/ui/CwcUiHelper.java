package com.quatezo.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows simple alert dialogs through the fragment manager, tagged with this helper's toString.
 */
public class CwcUiHelper{
    DialogFragment dialog = null;

    public void showMessage(Activity act, String title, String msg){
        showMessageCancelable(act,title,msg,true);
    }

    public void showMessageCancelable(Activity act, String title, String msg, boolean cancelable){
        // The last created fragment is kept in dialog.
        dialog = MyAlertDialogFragment.create(act,title,msg,cancelable);
        act.getFragmentManager().beginTransaction().add(dialog, this.toString()).commit();
    }

    /**
     * Title, message and cancelable are held in static fields, so every instance shows the values
     * from the most recent create call. This includes a fragment recreated later, which builds its
     * dialog on the activity it is attached to.
     */
    public static class MyAlertDialogFragment extends DialogFragment {
        private static String title = null;
        private static String message = null;
        private static boolean cancelable = false;

        public static MyAlertDialogFragment create(Activity act, String title, String msg, boolean cancelable) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            MyAlertDialogFragment.title = title;
            MyAlertDialogFragment.message = msg;
            MyAlertDialogFragment.cancelable = cancelable;
            return frag;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(cancelable);
            return builder.create();
        }
    }
}
