/*
 * Builds the chat from the JSON stored in the reminder's magic message field and keeps it current:
 * a co.telvanor.refreshList broadcast reloads the reminder from the store and sets the views up
 * again. The answer methods first change the reminder's flags and task state, then call
 * addMessage. addMessage shows the message, moves the step bar and payment step to the new state
 * and pushes the message. Once the current event is over, it serializes the whole chat into the
 * reminder, saves it and syncs it.
 */
package co.telvanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.telvanor.magic.HorizontalStepviewFragment;
import co.telvanor.magic.MagicApproveAudioFragment;
import co.telvanor.magic.MagicChatAdapter;
import co.telvanor.magic.MagicMessage;
import co.telvanor.magic.MessageJsonParser;
import co.telvanor.magic.MessageList;
import co.telvanor.magic.stripe.GetPaymentFragment;
import co.telvanor.reminders.ReminderDbManager;
import co.telvanor.reminders.ServerSync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The chat of one magic request: the messages stored with the reminder, and the step bar of its
 * task state (1 request, 2 analyzing, 3 in process, 4 done). Each answer to the offer adds a
 * message, which is stored with the reminder and pushed to the other side.
 */
public class ReminderMagicActivity extends ReminderBaseActivity {

    /**
     * Created in setContentViewLocal, so addMessage and its posted save work only after the views
     * have been set up.
     */
    MessageJsonParser parser;
    MagicChatAdapter chatAdapter;
    /**
     * Mirrors what the adapter shows; this list, not the adapter, is what gets serialized back
     * into the reminder.
     */
    List<MagicMessage> messages = new ArrayList<MagicMessage>();
    HorizontalStepviewFragment stepFragment;

    public static Intent getMagicViewIntent(Context context, ReminderDbManager.Reminder reminder) {
        Intent intent = new Intent(context, ReminderMagicActivity.class);
        intent.putExtra("reminder_id", reminder.getReminderId());
        return intent;
    }

    /**
     * A pushed message was stored with a reminder: the chat shows its reminder as stored now.
     */
    final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The in-memory reminder is replaced by the stored copy, so changes not yet saved are
            // dropped.
            reminder = reminderStore.getReminder(reminder.getReminderId());
            setupViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so refreshes arrive for the whole life of
        // the activity, also while it is in the background.
        registerReceiver(refreshReceiver, new IntentFilter("co.telvanor.refreshList"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    protected void setContentViewLocal() {
        // The chat shows the reminder, so a pushed message's "new" mark is cleared as onNewIntent clears it
        if (reminder.getType() == 100) {
            reminder.setType(0);
            reminderStore.saveReminder(reminder);
        }
        setContentView(R.layout.activity_reminder_magic);
        parser = new MessageJsonParser(this);
        chatAdapter = new MagicChatAdapter(this, this);
        // A refresh runs this again, so the list is emptied first to keep stored messages from
        // appearing twice.
        messages.clear();
        List<MagicMessage> stored = parser.parseMessages(reminder.getMagicMessage());
        // A null parse result, such as for a reminder with no chat yet, leaves the chat empty.
        if (stored != null) {
            for (MagicMessage message : stored) {
                messages.add(message);
                chatAdapter.addMessage(message);
            }
        }
        ListView chatList = (ListView) findViewById(R.id.magic_chat_list);
        chatList.setAdapter(chatAdapter);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playVoiceMessage(chatAdapter.getMessage(position));
            }
        });

        Bundle args = new Bundle();
        // The step bar starts from the stored state; later changes reach it through
        // updateTaskState instead of a new fragment.
        args.putInt("TASK_STATE", reminder.getMagicTaskState());
        stepFragment = new HorizontalStepviewFragment();
        stepFragment.setArguments(args);
        // replace, not add, so a refresh swaps the step bar instead of stacking a second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.magic_step_container, stepFragment).commit();
        showPaymentIfNeeded();
    }

    /**
     * A voice message tapped in the chat opens in the audio dialog, which plays it.
     */
    void playVoiceMessage(MagicMessage message) {
        // Only messages of type 3 that carry an audio path open the dialog; taps on any other row
        // do nothing.
        if (message.type == 3 && message.audioPath != null) {
            // The source is set on the class before the dialog is shown.
            MagicApproveAudioFragment.setAudioSource(message.audioPath);
            new MagicApproveAudioFragment().show(getSupportFragmentManager(), "voice");
        }
    }

    /**
     * A request that is to be paid shows the payment step under the step bar.
     */
    void showPaymentIfNeeded() {
        // The tag check keeps a single payment fragment, though both setContentViewLocal and every
        // addMessage call this.
        if (reminder.isMagicPaymentNeeded() && getSupportFragmentManager().findFragmentByTag("payment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.magic_payment_container, new GetPaymentFragment(), "payment").commit();
        }
    }

    /**
     * The offer is accepted; a price above 0 means the request is to be paid.
     */
    public void confirmRequest(boolean confirmed, boolean done, int fraction) {
        reminder.setMagicApprovalNeeded(false);
        // For example, confirmRequest(true, false, 50) sets state 3 and marks payment needed, so
        // the payment step appears when addMessage runs showPaymentIfNeeded.
        reminder.setMagicPaymentNeeded(fraction > 0);
        reminder.setMagicTaskState(done ? 4 : 3);
        // A 12-hour clock with an AM/PM marker, e.g. 2:05 in the afternoon becomes "02:05 PM".
        String timestamp = new SimpleDateFormat("hh:mm aa").format(new Date());
        addMessage(new MagicMessage(false, null, getString(R.string.magic_request_confirmed), 5,
                timestamp, done, String.valueOf(reminder.getReminderId())));
    }

    public void cancelRequest() {
        // addMessage stores and syncs the reminder, completed flag included
        reminder.setCompleted(true);
        addMessage(new MagicMessage(false, null, getString(R.string.magic_request_canceled), 6, new Date()));
    }

    /**
     * The request goes back to the magic composer with its text, image and voice.
     */
    public void editRequest() {
        addMessage(new MagicMessage(false, null, getString(R.string.magic_request_edited), 7, new Date()));
        // The edit message is added and pushed before the composer opens.
        openMagicComposer();
    }

    /**
     * Admin side: the request is done.
     */
    public void markRequestDone() {
        // State and completed flag are set before addMessage, because it reads the state for the
        // step bar and saves what the reminder holds.
        reminder.setMagicTaskState(4);
        reminder.setCompleted(true);
        addMessage(new MagicMessage(reminderStore.isMagicAdmin(), null,
                getString(R.string.magic_request_done), 8, new Date()));
    }

    /**
     * Shows the message and pushes it. The chat is stored with the reminder and synced once the
     * click that answered the offer is over, so it holds the adapter's mark that the offer is closed.
     */
    void addMessage(MagicMessage message) {
        messages.add(message);
        chatAdapter.addMessage(message);
        chatAdapter.notifyDataSetChanged();
        // Reads the state the caller has just set, so callers change the reminder before they call
        // this.
        stepFragment.updateTaskState(reminder.getMagicTaskState());
        showPaymentIfNeeded();
        // The push happens at once; the save and sync below wait for the posted runnable.
        pushReminderToServer(reminder, message);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The full list, stored messages plus the new one, is serialized, so the stored
                // JSON always holds the whole chat.
                MessageList list = new MessageList();
                list.setMessages(messages);
                reminder.setMagicMessage(parser.toJson(list));
                reminderStore.saveReminder(reminder);
                new ServerSync().updateReminder(reminder, ReminderMagicActivity.this);
            }
        });
    }
}
