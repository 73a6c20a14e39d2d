/*
 * Backs a chat ListView with MagicMessage rows, keeping its own list that getCount and getItem
 * read while add keeps ArrayAdapter's list in step. getView picks a layout by message type and
 * binds it: request cards get a per-row countdown Timer, and voice bubbles get their own
 * MediaPlayer. Voice rows share playingRow and timerTask, so only one clip and one progress timer
 * run at once, and starting another clip first stops the current one. Confirm, cancel, edit and
 * done taps cast the activity to ReminderMagicActivity and call it, so the activity passed in must
 * be one.
 */
package co.telvanor.magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.telvanor.R;
import co.telvanor.ReminderMagicActivity;
import co.telvanor.framgents.RateAppFragmentDialog;

import com.quatezo.android.ui.TimeFormatter;
import com.quatezo.android.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MagicChatAdapter extends ArrayAdapter {
    /**
     * Source for getCount, getItem and getView; addMessage keeps it in step with the list
     * ArrayAdapter holds.
     */
    private List<MagicMessage> items = new ArrayList<MagicMessage>();
    private Context context;
    /**
     * The play listener of the voice row whose clip is playing, or null. A tap on another row's
     * play button first stops that clip through this listener.
     */
    private OnClickListener playingRow;
    /**
     * Cast to ReminderMagicActivity by the action and done buttons, and used to post progress
     * updates to the UI thread.
     */
    private Activity activity;
    /**
     * Progress task of the clip now playing, set by startProgressTimer and cleared by cancelTimer;
     * one field serves every voice row.
     */
    private TimerTask timerTask;
    /**
     * These four are overwritten by every text, image or voice bind, so they point at the views of
     * the row bound last.
     */
    private TextView textView;
    private ImageView imageView;
    private View voiceView;
    private TextView dateTextView;
    /**
     * Asked on each card and confirmation bind whether the user is an admin.
     */
    co.telvanor.reminders.ReminderDbManager dbManager;

    public MagicChatAdapter(Context context, Activity activity) {
        // getView is overridden and inflates its own layouts, so rows do not use the layout passed
        // here.
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        this.activity = activity;
        dbManager = new co.telvanor.reminders.ReminderDbManager(context);
    }

    /**
     * Wires the card's confirm, cancel and edit buttons. The admin flag is read once here, so a
     * row keeps the flag it had when bound. Each non-admin tap calls the activity and then changes
     * the message's offset, which moves the countdown end only when getView next binds the card.
     */
    private void bindActionButtons(final View row, final MagicMessage message) {
        ImageView confirm = (ImageView) row.findViewById(R.id.confirm_image_view);
        ImageView cancel = (ImageView) row.findViewById(R.id.cancel_image_view);
        ImageView edit = (ImageView) row.findViewById(R.id.edit_image_view);

        final boolean isAdmin = dbManager.isMagicAdmin();
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdmin) {
                    Toast.makeText(context,R.string.admin_cant_do_toast,Toast.LENGTH_SHORT).show();
                } else {
                    // Scales the fraction to a whole percentage; e.g. 0.375 times 100 is 37.5,
                    // which Math.round turns into 38.
                    int fraction = Math.round(message.fraction * 100f);
                    ((ReminderMagicActivity) activity).confirmRequest(message.isConfirmed(), message.isDone(), fraction);

                    // With -10 the next bind ends the countdown ten minutes before the server time
                    // instead of the default five after it; e.g. 10:00:00 then ends at 09:50:00.
                    message.setOffsetMinutes("-10");
                    TextView timeDisplay = (TextView) row.findViewById(R.id.time_display);
                    String timeValue = timeDisplay.getText().toString();
                }
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdmin) {
                    Toast.makeText(context,"Admin can’t do that",Toast.LENGTH_SHORT).show();
                }  else {
                    ((ReminderMagicActivity) activity).cancelRequest();
                    // With 0 the next bind ends the countdown at the server time itself.
                    message.setOffsetMinutes("0");
                }
            }
        });
        edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAdmin) {
                    Toast.makeText(context,"Admin can’t do that",Toast.LENGTH_SHORT).show();
                } else {
                    ((ReminderMagicActivity) activity).editRequest();
                    message.setOffsetMinutes("0");
                }
            }
        });
    }
    /**
     * Creates and prepares a MediaPlayer on every bind, and prepare() blocks until the file is
     * read; the row releases it when it leaves the list. The shown length is the duration plus
     * 500 ms, e.g. 2,600 ms is formatted as 3,100. If prepare fails, the length text is left as it
     * was.
     */
    private void bindVoiceMessage(final View itemView, String audioPath, final int itemType) {
        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.playing_timer_progressbar);
        final ImageView playImageView = (ImageView) itemView.findViewById(R.id.play_imageview);
        final TextView timerTextView = (TextView) itemView.findViewById(R.id.playing_timer_textview);
        final TextView lengthTextView = (TextView) itemView.findViewById(R.id.playing_length_textview);
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            Log.e("PlayingFragment", "Audio Duration " + String.valueOf(mediaPlayer.getDuration()));
            lengthTextView.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration() + 500));
        } catch (IOException e) {
            Log.e("", "prepare() failed");
        }


        // The check is by identity: this row is playing only when playingRow holds this very
        // listener object.
        playImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playingRow != this) {
                    if (playingRow != null) {
                        // Runs the other row's stop branch, since its listener equals playingRow
                        // there; that resets its icon, stops its clip, clears playingRow and
                        // cancels its timer before this row starts.
                        playingRow.onClick(null);
                    }
                    // -1 marks a row from Magic and picks the play_btn and pause_btn icons; other
                    // rows use the white icons.
                    if (itemType == -1) {
                        playImageView.setImageResource(R.drawable.pause_btn);
                    } else {
                        playImageView.setImageResource(R.drawable.icon_puse_white);
                    }
                    mediaPlayer.start();
                    playingRow = this;
                    // Runs after playingRow is set; the new task replaces timerTask, which the
                    // stop branch and completion cancel.
                    startProgressTimer(mediaPlayer, progressBar, timerTextView);
                } else {
                    if (itemType == -1) {
                        playImageView.setImageResource(R.drawable.play_btn);
                    } else {
                        playImageView.setImageResource(R.drawable.icon_play_white);
                    }
                    // A stopped MediaPlayer must be prepared again before start() can play it, so
                    // the prepare below lets the next tap replay the clip from the start.
                    mediaPlayer.stop();
                    try {
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    playingRow = null;
                    cancelTimer();

                }
            }
        });
        // Clears the playing row and timer so that the next tap starts playback instead of taking
        // the stop branch.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                cancelTimer();
                playingRow = null;
                if (itemType == -1) {
                    playImageView.setImageResource(R.drawable.play_btn);
                } else {
                    playImageView.setImageResource(R.drawable.icon_play_white);
                }
            }
        });
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // A row that leaves the list stops its clip and frees its player.
                if (mediaPlayer.isPlaying()) {
                    playImageView.performClick();
                }
                mediaPlayer.release();
            }
        });
    }

    /**
     * Reads the adapter's own list, so index must be below getCount, or IndexOutOfBoundsException
     * is thrown.
     */
    public MagicMessage getMessage(int index) {
        return items.get(index);
    }

    /**
     * Each tick posts to the handler's thread and shows the remaining time as mm:ss. Minutes do
     * not wrap at 60, so 3,725,000 ms shows "62:05". Once the end passes, the row is dimmed, its
     * action buttons are disabled and the task stops.
     */
    public TimerTask createCountdownTask(final Handler handler, final TextView textView, final Date endDate, final View itemView) {
        return new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Date currentDate = new Date();
                        long diffMillis = endDate.getTime() - currentDate.getTime();
                        long second = (diffMillis / 1000) % 60;
                        long minute = TimeUnit.MILLISECONDS.toMinutes(diffMillis);
                        String sec = String.format("%02d", second);
                        String min = String.format("%02d", minute);
                        String time = min + ":" + sec;

                        if (diffMillis <= 0) {
                            // The countdown ends here, and its task with it.
                            cancel();
                            textView.setText("00:00");
                            textView.setTextColor(context.getResources().getColor(R.color.red));
                            // Same expired state that getView sets for a card whose end is already
                            // past.
                            itemView.findViewById(R.id.wrapper).setAlpha(0.5f);
                            itemView.findViewById(R.id.cancel_image_view).setEnabled(false);
                            itemView.findViewById(R.id.confirm_image_view).setEnabled(false);
                            itemView.findViewById(R.id.edit_image_view).setEnabled(false);
                        } else {
                            textView.setText(time);
                        }
                    }
                });
            }
        };
    }


    /**
     * Stops progress updates by cancelling the stored task; with nothing stored it does nothing,
     * so both the stop branch and completion can call it.
     */
    public void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Shows elapsed time as wall-clock time since this call, not the player's position, ticking at
     * once and then every 1,000 ms on a new Timer's thread; e.g. the fourth tick shows about 3,000
     * ms. Progress is in milliseconds against a max of the clip's duration, so the bar fills as
     * elapsed time nears it. Each call overwrites timerTask, so cancelTimer reaches only the
     * latest task.
     */
    public void startProgressTimer(final MediaPlayer player, final ProgressBar progressBar, final TextView textView) {
        final long previousTime = System.currentTimeMillis();
        Timer playTimer = new Timer();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(player.getDuration());
            }
        });
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();
                            long elapsedTime = currentTime - previousTime;
                            textView.setText(String.format(TimeFormatter.formatDuration((int) elapsedTime)));
                            progressBar.setProgress((int) elapsedTime);
                        }
                    });
                }
            }
        };
        playTimer.schedule(timerTask, 0, 1000);
    }


    /**
     * Appends to items first, then calls super.add, ArrayAdapter's own add rather than the
     * override below, so there is no loop. ArrayAdapter's add notifies the list by default, and by
     * then getCount already counts the new item.
     */
    public void addMessage(MagicMessage message) {
        items.add(message);
        super.add(message);
    }

    public void openImage(String imagePath) {
        if (imagePath != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            StringBuffer mimeType = new StringBuffer("image/*");
            if (null != imagePath) {
                int lastDot = imagePath.indexOf(".");
                if (-1 != lastDot) {
                    intent.setDataAndType(Uri.fromFile(new File(imagePath)), mimeType.toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Log.d("", "Launching intent for displaying image: " + intent.toString());
                    try {
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void add(Object object) {
        MagicMessage row = (MagicMessage) object;
        addMessage(row);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int index) {
        return getMessage(index);
    }


    @Override
    public int getItemViewType(int position) {
        MagicMessage message = items.get(position);
        return ((message.fromMagic) ? -1 : 1);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MagicMessage message = getMessage(position);
        int viewType = getItemViewType(position);
        View row = convertView;
        int messageType = message.type;
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (messageType) {
            case 4:
                if (row == null) {
                    row = inflater.inflate(R.layout.chat_magic_card, parent, false);
                }
                // ArrayAdapter's getItemId returns the position, so the plain tag holds the
                // position; the countdown Timer sits under the separate key R.id.time_display.
                row.setTag(getItemId(position));
                TextView timeDisplay = (TextView) row.findViewById(R.id.time_display);
                // A reused card stops the countdown of the message it showed before.
                if (row.getTag(R.id.time_display) != null) {
                    ((Timer) row.getTag(R.id.time_display)).cancel();
                }
                // A card's body holds the server time in this pattern; a body that does not parse
                // is printed and the time display keeps the text it had.
                SimpleDateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                try {
                    Date serverDate = serverDateFormat.parse(message.body);
                    long serverDateMillis = serverDate.getTime();
                    // Default offset in minutes; e.g. a server time of 10:00:00 ends at 10:05:00
                    // with no offset and at 10:00:00 with offset "0".
                    long offset = 5;
                    String offsetStr = message.offsetMinutes;
                    if (offsetStr != null && offsetStr.length() > 0) {
                        offset = Long.parseLong(offsetStr);
                    }
                    long offsetMillis = offset * 60 * 1000;
                    long tillUTS = serverDateMillis + offsetMillis;
                    Date date = new Date(tillUTS);
                    // This first text is the end time's own minutes and seconds, e.g. 10:05:00
                    // shows "05:00"; the countdown task, scheduled with no delay, soon replaces it
                    // with the time left.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
                    String formatedTime = simpleDateFormat.format(date);
                    Date currentDate = new Date();
                    // An end already past shows the expired state at once and starts no timer.
                    if (date.getTime() < currentDate.getTime()) {
                        row.findViewById(R.id.wrapper).setAlpha(0.5f);
                        row.findViewById(R.id.cancel_image_view).setEnabled(false);
                        row.findViewById(R.id.confirm_image_view).setEnabled(false);
                        row.findViewById(R.id.edit_image_view).setEnabled(false);
                        timeDisplay.setText("00:00");
                        timeDisplay.setTextColor(context.getResources().getColor(R.color.red));
                    } else {
                        timeDisplay.setText(formatedTime);
                        // The Handler is created on the thread running getView, so each tick's
                        // view updates run there.
                        TimerTask timerTask = createCountdownTask(new Handler(), timeDisplay, date, row);
                        Timer timer = new Timer();
                        timer.schedule(timerTask, 0, 1000);
                        // Kept on the row so a later rebind of this view cancels it.
                        row.setTag(R.id.time_display, timer);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                TextView confirmTextView = (TextView) row.findViewById(R.id.confirm_text_view);
                // Sets CONFIRM only for a confirmed request that is not done; otherwise the text
                // stays as the layout or an earlier bind left it.
                if (!message.isDone()) {
                    if (message.isConfirmed()) {
                        confirmTextView.setText("CONFIRM");
                    }
                }

                bindActionButtons(row, message);
                break;
            case 5:
                row = inflater.inflate(R.layout.chat_confirmation, parent, false);
                row.setTag(getItemId(position));
                TextView confirmDate = (TextView) row.findViewById(R.id.confirm_text_view);
                confirmDate.setText(message.timestamp);
                TextView confirmMesage = (TextView) row.findViewById(R.id.text);
                confirmMesage.setText(message.body);
                String confNum = String.format(context.getString(R.string.confirmation_number_s), message.confirmationNumber);
                TextView confNumberTextView = (TextView) row.findViewById(R.id.confirm_number_text_view);
                confNumberTextView.setText(confNum);
                final LinearLayout confirmationDoneLayout = (LinearLayout) row.findViewById(R.id.confirmation_done_layput);
                // Only admins see the done control. JSON without key "j" leaves resolved null, which
                // counts as not resolved. setOnClickListener makes the view clickable
                // again, so it is setEnabled(false) that blocks clicks on resolved requests.
                boolean isAdmin = dbManager.isMagicAdmin();
                if (isAdmin) {
                    confirmationDoneLayout.setVisibility(View.VISIBLE);
                    if ("true".equals(message.resolved)) {
                        confirmationDoneLayout.setClickable(false);
                        confirmationDoneLayout.setEnabled(false);
                        confirmationDoneLayout.setAlpha(0.5f);
                    }
                    confirmationDoneLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ReminderMagicActivity) activity).markRequestDone();
                        }
                    });
                } else {
                    confirmationDoneLayout.setVisibility(View.GONE);
                }
                break;
            case 6:
                row = inflater.inflate(R.layout.chat_cancel, parent, false);
                // Cancel and edit notices fill in only the message time.
                TextView cancelDateTextView = (TextView) row.findViewById(R.id.cancel_date);
                cancelDateTextView.setText(message.timestamp);
                break;
            case 7:
                row = inflater.inflate(R.layout.chat_edit, parent, false);
                TextView editDateTextView = (TextView) row.findViewById(R.id.edit_message_date);
                editDateTextView.setText(message.timestamp);
                break;
            case 8:
                row = inflater.inflate(R.layout.chat_done, parent, false);
                TextView doneMessage = (TextView) row.findViewById(R.id.text);
                doneMessage.setText(message.body);
                ImageView okImageview = (ImageView) row.findViewById(R.id.ok_image_view);
                TextView doneTextView = (TextView) row.findViewById(R.id.text_message);
                doneTextView.setText("Your request is done! Worth 5 stars ?");
                okImageview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RateAppFragmentDialog dialog = new RateAppFragmentDialog();
                        // The ok icon asks a new RateAppFragmentDialog to open the market page
                        // through this activity.
                        dialog.openMarketPage(activity);
                    }
                });

                break;
            default: //text, picture or voice
                // Messages from Magic get the left bubble, the rest the right one.
                if (viewType == -1) {
                    row = inflater.inflate(R.layout.chat_listitem_left, parent, false);
                } else {
                    row = inflater.inflate(R.layout.chat_listitem_right, parent, false);
                }

                textView = (TextView) row.findViewById(R.id.text);
                imageView = (ImageView) row.findViewById(R.id.image);
                voiceView = row.findViewById(R.id.voice);
                dateTextView = (TextView) row.findViewById(R.id.message_date);
                dateTextView.setText(message.timestamp);

                // Types other than 1, 2 and 3 leave the three views as the layout set them, with
                // only the date filled in.
                switch (messageType) {
                    case 1:
                        textView = (TextView) row.findViewById(R.id.text);
                        imageView = (ImageView) row.findViewById(R.id.image);
                        voiceView = row.findViewById(R.id.voice);
                        if (textView != null) {
                            textView.setText(message.body);
                            textView.setVisibility(View.VISIBLE);
                        }

                        if (imageView != null) {
                            imageView.setVisibility(View.GONE);
                        }
                        if (voiceView != null) {
                            voiceView.setVisibility(View.GONE);
                        }
                        break;

                    case 3:
                        textView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);
                        voiceView.setVisibility(View.VISIBLE);
                        // viewType is passed so the play button uses the icon set of this bubble's
                        // side.
                        bindVoiceMessage(row, message.audioPath, viewType);
                        break;
                    case 2:
                        // An image message with a null or empty path leaves the bubble's views as
                        // the layout set them.
                        if (message.imagePath != null && message.imagePath.toString().length() > 0) {

                            textView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            voiceView.setVisibility(View.GONE);
                            final int requiredWidth = 300;
                            final int requiredHeight = 500;
                            final String imagePath = message.imagePath;
                            File imageFile = new File(imagePath);
                            // Loaded in getView on each bind, with 300 by 500 as the requested
                            // size.
                            Bitmap bitmap = ImageUtils.loadScaledRotatedBitmap(imageFile, requiredWidth, requiredHeight);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageBitmap(bitmap);
                            // The listener captures this message's path, so a tap opens its own
                            // file.
                            imageView.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    openImage(imagePath);
                                }
                            });
                        }
                        break;
                }
                break;
        }
        return row;
    }

}
