/*
 * An activity that takes all its behaviour unchanged from ReminderActivity.
 */
package co.telvanor;

public class ShareAcceptActivity extends ReminderActivity {
}
