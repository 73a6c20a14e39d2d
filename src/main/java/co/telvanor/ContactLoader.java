/*
 * Resolves the reminder's phone number to a contact in the constructor, on the thread that creates
 * it; when started, it only posts a ContactBinder to the UI thread.
 */
package co.telvanor;

import com.quatezo.android.utils.PhoneUtils;

class ContactLoader extends Thread {
    final ReminderActivity activity;
    String lookupKey;
    PhoneUtils.Contact contactInfo;

    ContactLoader(ReminderActivity activity) {
        super();
        this.activity = activity;
        lookupKey = activity.reminder.getPhoneNumber();
        contactInfo = fetchContact();
    }

    PhoneUtils.Contact fetchContact() {
        return lookupKey != null
            ? activity.lookupContact(lookupKey, false)
            : null;
    }

    @Override
    public void run() {
        ContactBinder binder = new ContactBinder(this);
        activity.runOnUiThread(binder);
    }
}
