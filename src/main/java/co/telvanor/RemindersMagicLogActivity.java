package co.telvanor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.utils.DebugLog;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.utils.ImageUtils;
import com.quatezo.android.utils.PhoneUtils;
import com.quatezo.android.utils.PhoneUtils.Contact;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * reminderStore, saveReminder, markCompleted, formatDayLabel and formatTime are used here without
 * being declared, so they come from ClickMeBaseActivity or its parents.
 */
public class RemindersMagicLogActivity extends ClickMeBaseActivity {

	/**
	 * True while the magic tab is shown: only magic reminders get rows there, and together with
	 * completedTab they are split into DONE and CANCELED groups.
	 */
	private boolean magicTab = false;

	boolean deleteMode;
	Fragment titleFragment;
	Fragment deleteFragment;
	ImageView settingsButton;
	/**
	 * Key of a boolean extra set to true on the view intents that accepted reminders open from a
	 * row tap.
	 */
	String fromLogScreenKey = "is_from_log_screen";
	LinearLayout noReminderLayout, noMagicReminderLayout;
	/**
	 * Holds the loaded reminders in the reverse of the store's order. It is replaced as a whole on
	 * the UI thread by each reload and shrunk by completeReminder; rebuildList only reads a
	 * snapshot of it.
	 */
	List<Reminder> reminders= new Vector<Reminder>();
	// Counts the rebuilds; only the rows of the latest one are placed.
	int rebuildCount = 0;
	boolean completedTab = false;
	boolean todoTab = false;
	/**
	 * True while titleFragment is the title bar; false in selection mode, where a row tap toggles
	 * selection instead of opening the reminder.
	 */
	boolean mainScreenShown = true;
	boolean fromStatusBar = false;
	/**
	 * Static, so MainTitleFragment can write it as well; onCreate sets it from reminderStore and
	 * the fragment later resets it from shared preferences, so whichever runs last decides.
	 */
	private static boolean isMagicActive = false;
	/**
	 * Any broadcast with the action registered in onCreate triggers a full reload; the receiver is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadReminders();
		}
	};

	private void setDeleteMode(boolean deleteModeP) {
		deleteMode = deleteModeP;
	}

	private void updateTodoBadge() {
		View v =  titleFragment.getView();
		if (v != null) {
			int todoCount = reminderStore.countActiveTodos(); 
			TextView tv = (TextView) v.findViewById(R.id.todo_popup_counter);
			if(todoCount > 0){
				v.findViewById(R.id.todo_badge_layout).setVisibility(View.VISIBLE);

				if(todoCount > 9) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,9);
					tv.setText("+9");
				}
				else {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
					String str = String.valueOf(todoCount);
					tv.setText(str);
				}
			}
			else 
				v.findViewById(R.id.todo_badge_layout).setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Starts a background load and returns at once; the list itself changes later on the UI thread
	 * through rebuildList.
	 */
	private void reloadReminders() {

		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Loads on a worker thread; every view change below is posted to the UI thread,
				// and so is the hand-over of the loaded list to rebuildList.
				final List<Reminder> loaded = reminderStore.getAllReminders(null);

				// The empty-state layout is toggled here as soon as the load returns, before any
				// rows are built; rebuildList's own empty check can override it afterwards.
				if(loaded.size() == 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							noReminderLayout.setVisibility(View.VISIBLE);
							if(todoTab) {
								TextView noTodoTxt = (TextView) findViewById(R.id.no_reminder_textview);
								noTodoTxt.setText("No TODO's Yet");
							}
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							noReminderLayout.setVisibility(View.GONE);
						}
					});
				}
				// Reversing happens on the worker thread, before the list is published, so the UI
				// thread never sees it half reversed.
				Collections.reverse(loaded);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The field is swapped on the UI thread, the same thread that runs
						// completeReminder and rebuildList's snapshot, so the two never touch it
						// at once.
						reminders = loaded;
						rebuildList();
					}
				});
			}
		};
		new Thread(r).start();		
		
		updateTodoBadge();

	}

	/**
	 * Completes and removes every selected reminder row, then returns to the normal title bar.
	 * Rows are first collected and then removed, so the removals do not shift the indices of the
	 * loop that is still scanning the children.
	 */
	private void deleteSelected() {
		ViewGroup container = (ViewGroup)findViewById(R.id.main_scroll_LinearLayout);
		int count = container.getChildCount();
		Vector<View> vToDelete = new Vector<View>();
		for (int i = 0; i < count; i++) { 
			View v = container.getChildAt(i);
			// The Reminder tag check leaves out any child that is not a reminder row.
			if(v.isSelected() && v.getTag() instanceof Reminder) {
				Reminder r = (Reminder) v.getTag();
				completeReminder(r);
				vToDelete.add(v);
			}
		}
		for(View v : vToDelete) {
			container.removeView(v);
		}
		
		// Which extra containers are scanned depends on the tab; on the completed tab only the two
		// that hold the DONE and CANCELED groups are scanned.
		if(!completedTab) {
			container = (ViewGroup)findViewById(R.id.main_scroll_tomorrow_LinearLayout);
			removeSelectedItems(container);	
			container = (ViewGroup)findViewById(R.id.main_scroll_next_7_days_row);
			removeSelectedItems(container);
			container = (ViewGroup)findViewById(R.id.main_scroll_later);
			removeSelectedItems(container);
			container = (ViewGroup)findViewById(R.id.main_scroll_completed);
			removeSelectedItems(container);
		}
		if(completedTab) {
			container = (ViewGroup)findViewById(R.id.main_scroll_tomorrow_LinearLayout);
			removeSelectedItems(container);	
			container = (ViewGroup)findViewById(R.id.main_scroll_next_7_days_row);
			removeSelectedItems(container);
		}
		// count is the main container's child count before removal. For example, if 3 of 3 rows
		// were selected, the magic tab shows its empty layout.
		if(magicTab) {
			if(count == vToDelete.size())
				noMagicReminderLayout.setVisibility(View.VISIBLE);
		}

		// Going back to the title fragment also clears any remaining selection state through
		// switchFragment.
		switchFragment(titleFragment);
	}

	/**
	 * Rebuilds every container from a snapshot of reminders. Header setup and listener wiring run
	 * on the UI thread, the filtering and inflating run in an AsyncTask, and the rows are placed
	 * in onProgressUpdate. It can be called from any thread because all of its work is posted to
	 * the UI thread first.
	 */
	private void rebuildList() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final ViewGroup mainScroll = (ViewGroup)findViewById(R.id.main_scroll_LinearLayout);
				final ViewGroup mainScrollTomorrow = (ViewGroup)findViewById(R.id.main_scroll_tomorrow_LinearLayout);
				final ViewGroup mainScroll_7_Days = (ViewGroup)findViewById(R.id.main_scroll_next_7_days_row);
				final ViewGroup mainLater = (ViewGroup)findViewById(R.id.main_scroll_later);
				final ViewGroup mainCompleted = (ViewGroup)findViewById(R.id.main_scroll_completed);
				// All five containers are emptied before any new row is placed, so rows from an
				// earlier rebuild never stay mixed in.
				mainScroll.removeAllViews();
				mainScrollTomorrow.removeAllViews();
				mainScroll_7_Days.removeAllViews();
				mainLater.removeAllViews();
				mainCompleted.removeAllViews();
				final LinearLayout collapse_row_linear = (LinearLayout) findViewById(R.id.collapse_row);
				final LinearLayout collapse_tomorrow_row_linear = (LinearLayout) findViewById(R.id.collapse_tomorrow_row);
				final LinearLayout collapse_7_days_row_linear = (LinearLayout) findViewById(R.id.collapse_next_7_days_row);
				final LinearLayout collapse_later = (LinearLayout) findViewById(R.id.collapse_later);
				final LinearLayout collapse_completed_linear = (LinearLayout) findViewById(R.id.collapse_completed);

				// Bolds the selected tab's label in the title fragment, when it has a view. On the
				// completed tab every group header is hidden; the DONE and CANCELED headers come
				// back only when a row is placed under them.
				if(completedTab) {
					View completedView = titleFragment.getView();
					if(completedView != null) {
						TextView completedTxt = (TextView) completedView.findViewById(R.id.reminders_completed_textview);
						TextView activeTxt = (TextView) completedView.findViewById(R.id.reminders_active_textview);
						TextView todoTxt = (TextView) completedView.findViewById(R.id.reminders_todo_textview);
						completedTxt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						activeTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						todoTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					}
					mainScroll.setVisibility(View.VISIBLE);

					if(isMagicActive) {
						collapse_row_linear.setVisibility(View.GONE);
						collapse_tomorrow_row_linear.setVisibility(View.GONE);
						collapse_7_days_row_linear.setVisibility(View.GONE);
					}
					else {
						collapse_row_linear.setVisibility(View.GONE);
						collapse_tomorrow_row_linear.setVisibility(View.GONE);
						collapse_7_days_row_linear.setVisibility(View.GONE);
					}

					collapse_later.setVisibility(View.GONE);
					collapse_completed_linear.setVisibility(View.GONE);
				}
				else if(todoTab && !completedTab) {
					View todoView = titleFragment.getView();
					if(todoView != null) {
						TextView todoText = (TextView) todoView.findViewById(R.id.reminders_todo_textview);
						TextView activeTxt = (TextView) todoView.findViewById(R.id.reminders_active_textview);
						TextView completedTxt = (TextView) todoView.findViewById(R.id.reminders_completed_textview);
						completedTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						activeTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						todoText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					}
					
					mainScroll.setVisibility(View.VISIBLE);
					collapse_row_linear.setVisibility(View.GONE);
					collapse_tomorrow_row_linear.setVisibility(View.GONE);
					collapse_7_days_row_linear.setVisibility(View.GONE);
					collapse_later.setVisibility(View.GONE);
					collapse_completed_linear.setVisibility(View.GONE);
				}
				else {
					View todoView = titleFragment.getView();
					if(todoView != null) {
						TextView activeTxt = (TextView) todoView.findViewById(R.id.reminders_active_textview);
						TextView completedTxt = (TextView) todoView.findViewById(R.id.reminders_completed_textview);
						TextView todoTxt = (TextView) todoView.findViewById(R.id.reminders_todo_textview);
						activeTxt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						completedTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						todoTxt.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					
						final TextView title = 	(TextView)findViewById(R.id.heder_text);
						title.setText(R.string.list_today_title);
					}
				}

				// Each collapse listener keeps its own collapse flag, read from the store when
				// this rebuild runs. A tap flips visibility, swaps the icon (open_list when
				// collapsed, close_list when open) and saves the new open state, so the next
				// rebuild starts from it.
				collapse_row_linear.setOnClickListener(new View.OnClickListener() {

					boolean collapse = !reminderStore.isTodayListOpen();

					@Override
					public void onClick(android.view.View v) {
						if(!collapse){
							mainScroll.setVisibility(View.GONE);
							collapse = true;
							ImageView img = (ImageView) findViewById(R.id.collapse_row_image);
							img.setImageResource(R.drawable.open_list);
							reminderStore.setTodayListOpen(false);
						}
						else {
							mainScroll.setVisibility(View.VISIBLE);
							collapse = false;
							ImageView img = (ImageView) findViewById(R.id.collapse_row_image);
							img.setImageResource(R.drawable.close_list);
							reminderStore.setTodayListOpen(true);
						}
					}
				});


				collapse_tomorrow_row_linear.setOnClickListener(new View.OnClickListener() {

					boolean collapse = !reminderStore.isTomorrowListOpen();

					@Override
					public void onClick(android.view.View v) {
						if(!collapse){
							mainScrollTomorrow.setVisibility(View.GONE);
							collapse = true;
							ImageView img = (ImageView) findViewById(R.id.collapse_tomorrow_row_image);
							img.setImageResource(R.drawable.open_list);
							reminderStore.setTomorrowListOpen(false);
						}
						else {
							mainScrollTomorrow.setVisibility(View.VISIBLE);
							collapse = false;
							ImageView img = (ImageView) findViewById(R.id.collapse_tomorrow_row_image);
							img.setImageResource(R.drawable.close_list);
							reminderStore.setTomorrowListOpen(true);
						}
					}
				});


				collapse_7_days_row_linear.setOnClickListener(new View.OnClickListener() {

					boolean collapse = !reminderStore.is7DaysListOpen();

					@Override
					public void onClick(android.view.View v) {
						if(!collapse){
							mainScroll_7_Days.setVisibility(View.GONE);
							collapse = true;
							ImageView img = (ImageView) findViewById(R.id.collapse_next_7_days_row_image);
							img.setImageResource(R.drawable.open_list);
							reminderStore.set7DaysListOpen(false);
						}
						else {
							mainScroll_7_Days.setVisibility(View.VISIBLE);
							collapse = false;
							ImageView img = (ImageView) findViewById(R.id.collapse_next_7_days_row_image);
							img.setImageResource(R.drawable.close_list);
							reminderStore.set7DaysListOpen(true);
						}
					}
				});

				collapse_later.setOnClickListener(new View.OnClickListener() {

					boolean collapse = !reminderStore.isLaterListOpen();

					@Override
					public void onClick(android.view.View v) {
						if(!collapse){
							mainLater.setVisibility(View.GONE);
							collapse = true;
							ImageView img = (ImageView) findViewById(R.id.collapse_later_image);
							img.setImageResource(R.drawable.open_list);
							reminderStore.setLaterListOpen(false);
						}
						else {
							mainLater.setVisibility(View.VISIBLE);
							collapse = false;
							ImageView img = (ImageView) findViewById(R.id.collapse_later_image);
							img.setImageResource(R.drawable.close_list);
							reminderStore.setLaterListOpen(true);
						}
					}
				});

				// Unlike the other four, the completed group always starts expanded and its state
				// is not saved in the store.
				collapse_completed_linear.setOnClickListener(new View.OnClickListener() {

					boolean collapse = false;

					@Override
					public void onClick(android.view.View v) {
						if(!collapse){
							mainCompleted.setVisibility(View.GONE);
							collapse = true;
							ImageView img = (ImageView) findViewById(R.id.collapse_completed_image);
							img.setImageResource(R.drawable.open_list);
						}
						else {
							mainCompleted.setVisibility(View.VISIBLE);
							collapse = false;
							ImageView img = (ImageView) findViewById(R.id.collapse_completed_image);
							img.setImageResource(R.drawable.close_list);
						}
					}
				});

				// The rows are built from a copy, so a reload or a delete meanwhile leaves it alone,
				// and are not placed once a later rebuild has cleared the containers.
				final List<Reminder> shown = new Vector<Reminder>(reminders);
				final int rebuild = ++rebuildCount;
				// doInBackground decides which reminders get a row and inflates them off the UI
				// thread; tweaks to inflated views are posted back with runOnUiThread.
				new AsyncTask<Void, ListItem, Object>() {

					@Override
					protected Object doInBackground(Void... params) {
						Vector<ListItem> vView = new Vector<>();
						for (final Reminder r : shown) {
							View view = null;
							// On the active tab with isMagicActive false, a completed reminder
							// fails all three tests (true is not false, no magic tab, false is not
							// true) and gets no row; with isMagicActive true it passes the third
							// test and later lands in the completed group. On the magic tab every
							// reminder passes here, and the next check keeps only magic ones.
							if(r.isCompleted() == completedTab || magicTab || (isMagicActive == r.isCompleted())) {
								if(r.isCompleted() != completedTab)
									view = (getLayoutInflater().inflate(R.layout.reminder_entry_element_complete, null));
								if((r.isMagic() && !magicTab) || (!r.isMagic() && magicTab)) // magic items are shown only on the magic tab
									continue;
								if(r.isMagic() && (magicTab)) {
									view = (getLayoutInflater().inflate(R.layout.reminder_magic_entry_element, null));

									// Type 100 magic reminders show the reminders_new marker and
									// other magic reminders hide it; both hide the recurrence
									// icon.
									if(r.getType() == 100) {
										final View fView = view;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												fView.findViewById(R.id.reminders_new).setVisibility(View.VISIBLE);	
												fView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.GONE);								
											}
										});
									}
									else {
										final View fView = view;
										runOnUiThread(new Runnable() {

											@Override
											public void run() {	
												fView.findViewById(R.id.reminders_new).setVisibility(View.GONE);	
												fView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.GONE);
											}
										});
									}
								}
								else {
									if(completedTab) {
										if(r.isTodo()) {
											view = (getLayoutInflater().inflate(R.layout.reminder_entry_element_active_todo, null));
										} else {
											view = (getLayoutInflater().inflate(R.layout.reminder_entry_element_complete, null));
										}
									} else if(!completedTab && todoTab) {
										view = (getLayoutInflater().inflate(R.layout.reminder_entry_element_active_todo, null));
									} else {
										view = (getLayoutInflater().inflate(R.layout.reminder_entry_element, null));
									}
									
									// With magic on, every non-magic row on the active tab uses
									// the completed layout, replacing the choice just made.
									if(isMagicActive && !completedTab && !todoTab) {
										view = (getLayoutInflater().inflate(R.layout.reminder_entry_element_complete, null));
									}
								}
								// Completed reminders under magic are dimmed to alpha 70 of 255
								// black text with half-transparent images and struck-through text.
								if(isMagicActive && r.isCompleted()) {
									final View fv = view;
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											TextView freeText = (TextView)fv.findViewById(R.id.reminders_text);
											ImageView contactImage = (ImageView) fv.findViewById(R.id.reminders_contact_image_imageview);
											TextView contactName = (TextView)fv.findViewById(R.id.reminders_contact_name_textview);
											TextView contactDate = (TextView)fv.findViewById(R.id.reminders_contact_date_textview);
											TextView contactTime = (TextView)fv.findViewById(R.id.reminders_contact_time_textview);
											contactName.setTextColor(Color.argb(70, 0, 0, 0));
											freeText.setTextColor(Color.argb(70, 0, 0, 0));
											contactDate.setTextColor(Color.argb(70, 0, 0, 0));
											contactTime.setTextColor(Color.argb(70, 0, 0, 0));
											contactImage.setAlpha(0.5f);
											freeText.setPaintFlags(freeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
											contactName.setPaintFlags(freeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
										}
									});
								}

								ListItem item = new ListItem();
								item.view = view;
								item.reminder = r;
								vView.add(item);
							}
						}
						// All rows go out in a single publishProgress call, so onProgressUpdate
						// places them in one pass on the UI thread.
						ListItem[] a = new ListItem[vView.size()];
						vView.toArray(a);
						publishProgress(a);

						final int size = vView.size();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								TextView noTodoTxt = (TextView) findViewById(R.id.no_reminder_textview);
								if(size <= 0) {
									if(magicTab) { 
										ViewGroup mainScroll = (ViewGroup)findViewById(R.id.main_scroll_LinearLayout);
										noReminderLayout.setVisibility(View.GONE);
										noMagicReminderLayout.setVisibility(View.VISIBLE);
									}
									else if(todoTab) {
										noReminderLayout.setVisibility(View.VISIBLE);
										noMagicReminderLayout.setVisibility(View.GONE);
										noTodoTxt.setText("No TODO's Yet");		
									}
									else if(!todoTab && (!completedTab) && (!magicTab)) {
										noMagicReminderLayout.setVisibility(View.GONE);
										noReminderLayout.setVisibility(View.VISIBLE);
										noTodoTxt.setText(R.string.no_reminder_yet_message);
									}
								}
								else {
									noReminderLayout.setVisibility(View.GONE);
									noMagicReminderLayout.setVisibility(View.GONE);
									ViewGroup mainScroll = (ViewGroup)findViewById(R.id.main_scroll_LinearLayout);
									mainScroll.setVisibility(View.VISIBLE);
								}
							}
						});

						return null;
					}

					@Override
					protected void onProgressUpdate(ListItem... values) {
						// For example, if rebuild 3 is still running when rebuild 4 starts,
						// rebuild 3's rows arrive with rebuild 3 against rebuildCount 4 and are
						// dropped.
						if(rebuild != rebuildCount)
							return;
						for (ListItem item : values) {
							final View v = item.view;
							// The Reminder tag is what deleteSelected, removeSelectedItems,
							// setAllSelected and onReminderClick read back, and what they use to
							// skip other children.
							v.setTag(item.reminder);
							// Long press only works in normal mode. switchFragment clears every
							// selection before this row is selected, so a selection always starts
							// with exactly this one row.
							v.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View view) {

									if(mainScreenShown) {
										switchFragment(deleteFragment);
										view.setSelected(true);
										updateCheckbox(view);
									}

									return true;
								}
							});
							// In normal mode a tap opens the reminder; in selection mode it
							// toggles this row's selection and checkbox.
							v.setOnClickListener(new View.OnClickListener() {


								@Override
								public void onClick(final View view) {
									DebugLog.log("JON view.setOnClickListener");

									if(mainScreenShown) {
										Intent intent;
										// A reminder not yet accepted opens the share screen with
										// its fields passed as strings; an accepted one opens the
										// magic or regular view screen and carries
										// fromLogScreenKey.
										if(!item.reminder.isSharedAccepted()) {
											intent = ReminderBaseActivity.getShareIntent( 
													getApplicationContext(), item.reminder.getFreeText(), item.reminder.getImageUrl(), item.reminder.getVoiceUrl(), true, item.reminder.getPhoneNumber(),
													"" + item.reminder.getDate().getTime(), "" + item.reminder.getOriginalCreationDate().getTime(), "", "" + item.reminder.getType(), false, item.reminder.getReminderId(), false, true);
										}
										else  {
											if(item.reminder.isMagic())
												intent = ReminderMagicActivity.getMagicViewIntent(RemindersMagicLogActivity.this, item.reminder);
											else
												intent = ReminderActivity.getViewIntent(RemindersMagicLogActivity.this,item.reminder);
											intent.putExtra(fromLogScreenKey, true);
											}	
										startActivity(intent);
									}
									else {
										view.setSelected(!view.isSelected());
										updateCheckbox(view);
									}
								}
							});

							final Reminder tag = (Reminder)v.getTag();
							
							// The important marker is only ever made visible here; rows are
							// inflated fresh each rebuild, so it starts from the layout's own
							// state.
							if (tag.isImportant()) {
								View hexImageView = v.findViewById(R.id.is_important_indicator);
								hexImageView.setVisibility(View.VISIBLE);
							}
							
							// todo's checkbox
							if(tag.isTodo() && (todoTab || completedTab)) {
								ImageView checkV = (ImageView) v.findViewById(R.id.reminders_todo_completed_indicator);
								if (checkV != null) {
									if (tag.isCompleted()) {
										checkV.setImageResource(R.drawable.check_box_full);
									}
									checkV.setOnClickListener(new View.OnClickListener() {


										@Override
										public void onClick(View v2) {
											if(item.reminder.isTodo()) {
												
												ImageView checkV = (ImageView) v2;
												
												if(!tag.isCompleted()) {
													checkV.setImageResource(R.drawable.check_box_full);
													v.setVisibility(View.GONE);												
												}
												else {
													checkV.setImageResource(R.drawable.check_box_empty);	
													v.setVisibility(View.GONE);
												}
												
												markCompleted(tag, !tag.isCompleted());
												updateTodoBadge();
												
											}
										}
									});
								}
							}


							final ImageView imageView = (ImageView)v.findViewById(R.id.reminders_contact_image_imageview);

							TextView nameTextView = (TextView)v.findViewById(
									R.id.reminders_contact_name_textview);
						
							// A plain reminder (no voice, not shared, type 0, accepted) gets extra
							// date padding and 16dp date and time text.
							if (tag.getVoiceUrl() == null && !tag.isShared() && tag.getType() == 0 && tag.isSharedAccepted()) {
								LinearLayout dateAndIndicationLayout = (LinearLayout) v.findViewById(R.id.date_and_indication_layout);
							
								if (dateAndIndicationLayout != null) {
									dateAndIndicationLayout.setPadding(0, dpToPx(16), dpToPx(15), 0);
								}
								
								TextView timeFiled = (TextView)v.findViewById(R.id.reminders_contact_time_textview);
								timeFiled.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
								TextView dateFiled = (TextView)v.findViewById(R.id.reminders_contact_date_textview);
								dateFiled.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
							}
							
							// Magic rows are named by their text or, without it, the app name.
							// Other rows are named by the contact found for the phone number, or
							// by the generic reminder title when there is no number or no contact.
							if(tag.isMagic()) {
								if(tag.getFreeText() != null && tag.getFreeText().length() > 0)
									nameTextView.setText(tag.getFreeText());
								else
									nameTextView.setText(getString(R.string.app_name));

							} 
							else if(tag.hasPhoneNumber()) {
								Contact contact = PhoneUtils.lookupContact(RemindersMagicLogActivity.this, tag.getPhoneNumber(), false);
								if(contact != null) { 
									nameTextView.setText(contact.name);
								} else {
									nameTextView.setText(R.string.reminder_title);
									Log.e("ReminderLogActivity", " Contact was not found in DB!");
								}
							} 
							else {
								nameTextView.setText(R.string.reminder_title);
							}

							// Only image paths longer than one character are loaded. The
							// global-layout callback fires on every layout pass, so the image
							// view's tag marks the first load and the file is decoded only once;
							// the listener then removes itself.
							if (tag.getImageUrl() != null && tag.getImageUrl().length() > 1 ) { 
								imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

									@Override
									public void onGlobalLayout() {
										if(imageView.getTag() == null) {
											ImageUtils.setScaledImageFromFile(imageView, new File(tag.getImageUrl()), 200, 200);
											imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
											imageView.setTag(new Object()); 
										}
										imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
								});
							} 
							else {

								// The contact is looked up again here on the UI thread. A contact
								// photo is set after the first layout pass; a reminder with a
								// phone number but no photo gets no image set here.
								Contact contact = PhoneUtils.lookupContact(RemindersMagicLogActivity.this, tag.getPhoneNumber(), false);
								if (tag.isMagic()) {
									imageView.setImageResource(R.drawable.magic);
								} else if (contact!=null && contact.photoUri != null) {
									final Contact fContact = contact;
									imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

										@Override
										public void onGlobalLayout() {
											ImageUtils.setImageFromUri(imageView, fContact.photoUri);
											imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										}
									});

								} else if (!tag.hasPhoneNumber()) {
									imageView.setImageResource(R.drawable.ic_launcher);
								} 
							}
							
							
							imageView.setBackgroundColor(Color.TRANSPARENT);
							String dateString = "";
							String timeString = "";
							// A location reminder shows only the GPS label; a zero date leaves
							// both labels empty; any other date gets a day label and a time.
							if (tag.hasLocation()) {
								dateString = getString(R.string.reminder_log_gps_text);
							} else if (tag.getDate().getTime() != 0) {
								dateString = formatDayLabel(tag.getDate().getTime(), true);
								timeString = formatTime(tag.getDate().getTime());
							}
							TextView dateview = (TextView)v.findViewById(R.id.reminders_contact_date_textview);
							dateview.setText(dateString);
							TextView timeview = (TextView)v.findViewById(R.id.reminders_contact_time_textview);
							timeview.setText(timeString);							

							// The camera icon is always hidden. The voice icon follows
							// getVoiceUrl, and the recurrence icon is shown for types 1 to 98.
							v.findViewById(R.id.reminders_camera_icon_imageview).setVisibility(View.GONE);

							v.findViewById(R.id.reminders_record_icon_imageview).setVisibility(tag.getVoiceUrl() == null ? View.GONE : View.VISIBLE);

							v.findViewById(R.id.reminders_recurrent_imageview).setVisibility(tag.getType() > 0 && tag.getType() < 99 ? View.VISIBLE : View.GONE);

							// For example, type 2 shows the weekly drawable, type 0 hides the
							// icon, and types 4 to 98 keep the icon visible with the layout's
							// image.
							if(tag.getType() >= 0){
								switch (tag.getType()) {

								case 0:
									v.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.GONE);
									break;
								case 1:
									v.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.VISIBLE);
									((ImageView)v.findViewById(R.id.reminders_recurrent_imageview)).setImageResource(R.drawable.daily_hollow_torkiz);
									break;
								case 2:
									v.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.VISIBLE);
									((ImageView)v.findViewById(R.id.reminders_recurrent_imageview)).setImageResource(R.drawable.weekly_hollow_torkiz);
									break;
								case 3:
									v.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.VISIBLE);	
									((ImageView)v.findViewById(R.id.reminders_recurrent_imageview)).setImageResource(R.drawable.monthly_hollow_torkiz);
									break;
								default:
									break;
								}
							}

							// A magic reminder with text shows it across several lines instead of
							// the name; one without text shows "MAGIC" as the name and blank text.
							// A null text leaves the text view empty.
							if(tag.getFreeText() != null) {
								if(tag.isMagic()) {
									if(tag.getFreeText().length() > 0) {
										((TextView)v.findViewById(R.id.reminders_text)).setText(tag.getFreeText());
										nameTextView.setVisibility(View.GONE);
										((TextView)v.findViewById(R.id.reminders_text)).setSingleLine(false);
										final TextView reminerText = ((TextView)v.findViewById(R.id.reminders_text));
										reminerText.setSingleLine(false);
										reminerText.post(new Runnable() {

											@Override
											public void run() {
												// Posting waits until the text has been laid out, so
												// getLineCount reflects wrapping; for example, five
												// lines of text drop to 11sp.
												if(reminerText.getLineCount() > 3) {
													reminerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
												}
											}
										});
									}
									else  {
										((TextView)v.findViewById(R.id.reminders_contact_name_textview)).setText("MAGIC");
										((TextView)v.findViewById(R.id.reminders_text)).setText("");
									}
								}
								else {
									((TextView)v.findViewById(R.id.reminders_text)).setText(tag.getFreeText());
								}
								// Without a phone number the name is hidden and the text shrinks when longer than three lines
								if(tag.getPhoneNumber() == null) {
									nameTextView.setVisibility(View.GONE);
									((TextView)v.findViewById(R.id.reminders_text)).setSingleLine(false);
									final TextView reminerText = ((TextView)v.findViewById(R.id.reminders_text));
									reminerText.setSingleLine(false);
									reminerText.post(new Runnable() {

										@Override
										public void run() {
											if(reminerText.getLineCount() > 3) {
												reminerText.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
											}
										}
									});
								}
							} else {
								((TextView)v.findViewById(R.id.reminders_text)).setText("");
							}

							// Sets the row's checkbox for the current mode, so rows built during
							// selection mode show it at once.
							updateCheckbox(v);

							if(completedTab) {
								if(magicTab) {
									// On the magic completed tab, a reminder in magic task state 4
									// goes under a header renamed DONE (the tomorrow container).
									// Any other completed one goes under CANCELED (the
									// next-seven-days container), and the rest go to the main
									// container.
									if(tag.getMagicTaskState() == 4) {
										mainScrollTomorrow.addView(v);
										TextView donetxt = (TextView) findViewById(R.id.tomorrow_header);
										donetxt.setText("DONE");
										LinearLayout donelin = (LinearLayout) findViewById(R.id.collapse_tomorrow_row);
										donelin.setVisibility(View.VISIBLE);
									}
									else if(tag.isCompleted()){
										mainScroll_7_Days.addView(v);
										TextView canceltxt = (TextView) findViewById(R.id.next_7_days_header);
										canceltxt.setText("CANCELED");
										LinearLayout cancellin = (LinearLayout) findViewById(R.id.collapse_next_7_days_row);
										cancellin.setVisibility(View.VISIBLE);
									}
									else {
										mainScroll.addView(v);
									}
								}
								
								else {
									mainScroll.addView(v);
								}
							}
							else if(todoTab && !completedTab) {
								if(tag.isTodo()) {
									mainScroll.addView(v);
								}
							}
							else {

								// Each bound below is today plus 1, 2 or 9 days at 00:00:00, with
								// the milliseconds left as they were when the Calendar was
								// created.
								Date date = new Date(tag.getDate().getTime());						

								//Tomorrow
								Calendar cal_start_tomorrow = Calendar.getInstance();
								cal_start_tomorrow.add(Calendar.DATE, 1);
								cal_start_tomorrow.set(Calendar.HOUR_OF_DAY, 0);
								cal_start_tomorrow.set(Calendar.MINUTE, 0);
								cal_start_tomorrow.set(Calendar.SECOND, 0);

								//After tomorrow
								Calendar cal_after_tomorrow = Calendar.getInstance();
								cal_after_tomorrow.add(Calendar.DATE, 2);
								cal_after_tomorrow.set(Calendar.HOUR_OF_DAY, 0);
								cal_after_tomorrow.set(Calendar.MINUTE, 0);
								cal_after_tomorrow.set(Calendar.SECOND, 0);

								//End of the seven days after tomorrow
								Calendar cal_first_week = Calendar.getInstance();
								cal_first_week.add(Calendar.DATE, 9);
								cal_first_week.set(Calendar.HOUR_OF_DAY, 0);
								cal_first_week.set(Calendar.MINUTE, 0);
								cal_first_week.set(Calendar.SECOND, 0);

								// For example, on day D at 15:00, an overdue reminder or one at D
								// 20:00 goes to today, D+1 09:00 to tomorrow, D+5 to the next
								// seven days, and D+9 08:00 to later. Each placement makes that
								// group's header visible.
								if(!isMagicActive) {

									// continue also skips the rest of this row's setup, including
									// the collapse restore and the share icons.
									if(tag.isTodo()) {
										continue;
									}

									if(date.getTime() < cal_start_tomorrow.getTime().getTime()){
										mainScroll.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_row);
										lin.setVisibility(View.VISIBLE);
									}	
									else if(date.getTime() >= cal_start_tomorrow.getTime().getTime() && (date.getTime() < cal_after_tomorrow.getTime().getTime()) ) {
										mainScrollTomorrow.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_tomorrow_row);
										lin.setVisibility(View.VISIBLE);
									}
									else if(date.getTime() >= cal_after_tomorrow.getTime().getTime() && (date.getTime() < cal_first_week.getTime().getTime())) {
										mainScroll_7_Days.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_next_7_days_row);
										lin.setVisibility(View.VISIBLE);
									}
									else if(date.getTime() >= cal_first_week.getTime().getTime()) {
										mainLater.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_later);
										lin.setVisibility(View.VISIBLE);
									}			
								}
								else {
									if(tag.isTodo()) {
										continue;
									}

									// With magic on, completion is checked before the date, so a
									// completed reminder always lands in the completed group.
									if(tag.isCompleted()) {
										mainCompleted.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_completed);
										lin.setVisibility(View.VISIBLE);
									}
									else if(date.getTime() < cal_start_tomorrow.getTime().getTime()){
										mainScroll.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_row);
										lin.setVisibility(View.VISIBLE);
									}	
									else if(date.getTime() >= cal_start_tomorrow.getTime().getTime() && (date.getTime() < cal_after_tomorrow.getTime().getTime()) ) {
										mainScrollTomorrow.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_tomorrow_row);
										lin.setVisibility(View.VISIBLE);
									}
									else if(date.getTime() >= cal_after_tomorrow.getTime().getTime() && (date.getTime() < cal_first_week.getTime().getTime())) {
										mainScroll_7_Days.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_next_7_days_row);
										lin.setVisibility(View.VISIBLE);
									}
									else if(date.getTime() >= cal_first_week.getTime().getTime()) {
										mainLater.addView(v);
										LinearLayout lin = (LinearLayout) findViewById(R.id.collapse_later);
										lin.setVisibility(View.VISIBLE);
									}
								}
							}
							// Placing a row can make its group visible again, so the saved closed
							// state is reapplied after every row; this step only hides groups, it
							// never opens them.
							if (!completedTab) {
								if(!reminderStore.isTodayListOpen()){
									mainScroll.setVisibility(View.GONE);
									ImageView img = (ImageView) findViewById(R.id.collapse_row_image);
									img.setImageResource(R.drawable.open_list);
								}

								if(!reminderStore.isTomorrowListOpen()){
									mainScrollTomorrow.setVisibility(View.GONE);
									ImageView img = (ImageView) findViewById(R.id.collapse_tomorrow_row_image);
									img.setImageResource(R.drawable.open_list);
								}

								if(!reminderStore.is7DaysListOpen()){
									mainScroll_7_Days.setVisibility(View.GONE);
									ImageView img = (ImageView) findViewById(R.id.collapse_next_7_days_row_image);
									img.setImageResource(R.drawable.open_list);
								}

								if(!reminderStore.isLaterListOpen()){
									mainLater.setVisibility(View.GONE);
									ImageView img = (ImageView) findViewById(R.id.collapse_later_image);
									img.setImageResource(R.drawable.open_list);
								}
							}

							// On the magic tab with magic on, a closed today group also sets the
							// screen title to "MAGIC".
							if(magicTab && isMagicActive && (!reminderStore.isTodayListOpen()))	{
								mainScroll.setVisibility(View.GONE);
								ImageView img = (ImageView) findViewById(R.id.collapse_row_image);
								img.setImageResource(R.drawable.open_list);
								final TextView title = 	(TextView)findViewById(R.id.heder_text);
								title.setText("MAGIC");
							}
							
							ImageView shareIcon = (ImageView)v.findViewById(R.id.reminders_share_icon_imageview);
							if(!tag.isSharedAccepted()) {
								if((tag.getDate().getTime() < System.currentTimeMillis()) && !tag.isTodo()) {
									v.findViewById(R.id.reminders_share_icon_imageview_v).setVisibility(View.GONE);
								}
								else {
									ImageView imageV = (ImageView)v.findViewById(R.id.reminders_share_icon_imageview_v);
									imageV.setVisibility(View.VISIBLE);
									imageV.setClickable(true);
									imageV.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v2) {
											DebugLog.log("JON Save the reminder");
											// Accepting saves the reminder, cancels its
											// notification under the same id that completeReminder
											// uses (a zero date is skipped there too), and then
											// rebuilds the list.
											tag.setSharedAccepted(true);
											saveReminder(tag, true);
											if (tag.getDate().getTime() > 0) {
												// The notification id is the last four digits of the
												// date in milliseconds, so the value needs at least
												// four digits; for example 98765 gives "8765", which
												// is id 8765.
												cancelNotification(Integer.parseInt(("" + tag.getDate().getTime()).substring(("" + tag.getDate().getTime()).length() - 4)));
											}
											rebuildList();
										}
										
									});
								}
								ImageView imageX = (ImageView)v.findViewById(R.id.reminders_share_icon_imageview_x);
								imageX.setVisibility(View.VISIBLE);
								imageX.setClickable(true);
								imageX.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(android.view.View v) { 
										DebugLog.log("JON Dismiss the reminder");

										// Dismissing completes the reminder, which also removes it
										// from reminders and cancels its notifications, and then
										// rebuilds the list.
										completeReminder(tag);
										rebuildList(); 
									}

								});					

								shareIcon.setVisibility(View.VISIBLE);
								nameTextView.setTextColor(Color.argb(70, 0, 0, 0));
								((TextView)v.findViewById(R.id.reminders_text)).setTextColor(Color.argb(70, 0, 0, 0));
								dateview.setTextColor(Color.argb(70, 0, 0, 0));
								timeview.setTextColor(Color.argb(70, 0, 0, 0));
								imageView.setAlpha(0.5f);
							}
							else if(tag.isShared() && tag.isSharedAccepted()) {
								shareIcon.setVisibility(View.VISIBLE);
							}
							if (tag.isTodo()) {
								if ((shareIcon.getVisibility() == View.VISIBLE) && (v.findViewById(R.id.reminders_record_icon_imageview).getVisibility() == View.GONE)) {
									// set margin right of reminders_share_icon_imageview (shareIcon) to 12dp
									ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) shareIcon.getLayoutParams();
									marginParams.rightMargin = dpToPx(12);
								}
								if ((shareIcon.getVisibility() == View.GONE) && (v.findViewById(R.id.reminders_record_icon_imageview).getVisibility() == View.VISIBLE)) {
									// set margin right of reminders_record_icon_imageview to 9dp
									ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.findViewById(R.id.reminders_record_icon_imageview).getLayoutParams();
									marginParams.rightMargin = dpToPx(9);
								}
							}
						}
					}
				}.execute(new Void[0]);

			}
		}); //end of run
	}


	/**
	 * Replaces the title bar fragment and sets mainScreenShown at once, even though the fragment
	 * commit itself is applied later. Leaving the main screen clears every selection, and the
	 * checkbox refresh then shows or hides the checkboxes for the new mode.
	 */
	void switchFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().replace(R.id.title_main_layout, fragment).commit();
		mainScreenShown = fragment == titleFragment;
		if(!mainScreenShown)
			setAllSelected(false);
		refreshCheckboxes();
	}

	/**
	 * Rows without a checkbox view are left alone. The checkbox is hidden in normal mode and shows
	 * full or empty by selection in selection mode.
	 */
	protected void updateCheckbox(View v) {
		ImageView checkBox = (ImageView) v.findViewById(R.id.reminders_checkbox_imageview);
		if(checkBox != null) {
			if(!mainScreenShown) {
				checkBox.setVisibility(View.VISIBLE);
				if(v.isSelected())
					checkBox.setImageResource(R.drawable.check_box_full);
				else
					checkBox.setImageResource(R.drawable.check_box_empty);
			} else 
				checkBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Same two-pass completion and removal as deleteSelected, for one container.
	 */
	void removeSelectedItems(ViewGroup group) {
		int count = group.getChildCount();
		Vector <View> vToDelete = new Vector<View>();
		for (int i = 0; i < count; i++) { 
			View v = group.getChildAt(i);
			if(v.isSelected() && v.getTag() instanceof Reminder) {
				Reminder r = (Reminder) v.getTag();
				completeReminder(r);
				vToDelete.add(v);
			}
		}
		for(View v : vToDelete) {
			group.removeView(v);
		}

		// completeReminder shrinks reminders, so the empty layout appears once the last one is
		// gone. Called on the UI thread, runOnUiThread runs the update at once.
		if(reminders.size() == 0) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					noReminderLayout.setVisibility(View.VISIBLE);
					if(todoTab) {
						TextView noTodoTxt = (TextView) findViewById(R.id.no_reminder_textview);
						noTodoTxt.setText("No TODO's Yet");		
					}
				}
			});
		}
	}	

	/**
	 * Only children tagged with a Reminder change; sel must not be null, since it is unboxed when
	 * passed to setSelected.
	 */
	void setGroupSelected(ViewGroup group, Boolean sel) {
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) { 
			View v = group.getChildAt(i);
			if(v.getTag() instanceof Reminder){
				v.setSelected(sel);
				updateCheckbox(v);
			}
		}
	}

	/**
	 * Beyond the inherited completion, drops the reminder from the in-memory list and cancels both
	 * notification ids: one from the date's last four digits, skipped for a zero date, and one
	 * from the reminder id.
	 */
	@Override
	protected void completeReminder(Reminder reminder) {
		super.completeReminder(reminder);
		reminders.remove(reminder);

		if (reminder.getDate().getTime()>0) {//make sure to remove the notification
			cancelNotification(Integer.parseInt(("" + reminder.getDate().getTime()).substring(("" + reminder.getDate().getTime()).length() - 4)));
		}
		// The reminder id is cast to int to serve as the notification id.
		dismissNotification((int) reminder.getReminderId());
	}

	/**
	 * cancels a notification.
	 * @param id - notification id to cancel
	 */
	public void cancelNotification(int id) {
		DebugLog.log("Trying to dismiss id: " + id);
		NotificationManager notificationManager = (NotificationManager) RemindersMagicLogActivity.this.getSystemService(NOTIFICATION_SERVICE);

		notificationManager.cancel(id);
	}
	
	/**
	 * cancels a open notification.
	 * @param id - notification id to cancel
	 */
	public void dismissNotification(int id) {
		
		// Same NotificationManager.cancel call as cancelNotification; completeReminder uses the
		// two for its two different ids.
		DebugLog.log("Trying to dismiss notificatoin  id: " + id);
		NotificationManager notificationManager = (NotificationManager) RemindersMagicLogActivity.this.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}


	/**
	 * getMetrics refreshes the display metrics before density is read, and the result is rounded
	 * up. For example, density 2.625 gives 12dp → 31.5 → 32px, and density 1.5 gives 9dp → 13.5 →
	 * 14px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int px = (int) Math.ceil(dp * displayMetrics.density);
		return px;
	}

	/**
	 * Clears all three tab flags, so the active tab uses the date groups.
	 */
	public void onActiveButtonClick(View v) {
		completedTab = false;
		magicTab = false;
		todoTab = false;
		rebuildList();
	}

	public void onCancelClick(View v) {
		switchFragment(titleFragment);
	}

	public void onCompletedButtonClick(View v) {
		if(isMagicActive) {
			magicTab = true;
		}
		completedTab = true;
		rebuildList();
	}

	/**
	 * Looks up the empty-state layouts before onResume's reload touches them. titleFragment must
	 * exist before switchFragment and before any rebuild reads its view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminders_log);

		// isMagicActive is read from the settings here, so the list opens on the magic tab whenever
		// magic is on; a MainTitleFragment reads it again when it builds its view.
		isMagicActive = reminderStore.isMagicActive();
		if(isMagicActive) {
			magicTab = true;
			completedTab = true;
		}

		// The custom action bar is hidden, yet its date label is still filled in.
		ActionBar bar = getActionBar();
		bar.setCustomView(R.layout.activity_reminders_list_title);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.hide();
		View v = bar.getCustomView();
		TextView date_text = (TextView)v.findViewById(R.id.title_date_timeview);
		date_text.setText(formatDayLabel(System.currentTimeMillis(), false));

		noReminderLayout = (LinearLayout) findViewById(R.id.no_reminder_layout);
		noMagicReminderLayout = (LinearLayout) findViewById(R.id.no_magic_reminder_layout);

		ImageView magicButton = (ImageView) findViewById(R.id.try_magic);
		magicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryMagic();
			}
		});

		// Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
		// activity.
		registerReceiver(refreshReceiver, new IntentFilter("co.telvanor.refreshList"));
		titleFragment = new MainTitleFragment();

		int count = reminderStore.countActiveTodos(); 
		Bundle bundle = new Bundle();
		bundle.putInt("todocount", count);
		titleFragment.setArguments(bundle);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromStatusBar = extras.getBoolean("fromStatusBar");
		}
		if (fromStatusBar) {
			Map<String, String> reminderLogParams = new HashMap<String, String>();
			Date now = new Date();
			// The logged time is whole minutes since the epoch; for example, 180000 ms is logged
			// as "3 min".
			reminderLogParams.put("time", String.valueOf(now.getTime() / (60 * 1000)) + " min");
			AnalyticsHandler.getInstance().logEvent("open_reminder_list_from_status_bar", null, reminderLogParams);
		}

		deleteFragment = new DeleteFragment();
		settingsButton = (ImageView) findViewById(R.id.settings_button);

		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = SettingsActivity.createIntent(getApplicationContext());
				startActivity(i);
			}
		});

		switchFragment(titleFragment);

	} 

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.menu_reminders_log_context, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false; //no new options menu
	}

	/**
	 * On the magic tab, deletion waits for the dialog's confirm button; cancelling only resets
	 * deleteMode and stays in selection mode.
	 */
	public void onDeleteClick(View v) {
		if(magicTab) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RemindersMagicLogActivity.this);
			builder.setTitle(R.string.magic_delete_haeder);
			builder.setMessage(R.string.magic_delete_body)
			.setPositiveButton(R.string.magic_delete_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteSelected();
				}
			})
			.setNegativeButton(R.string.magic_delete_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setDeleteMode(false);
				}
			});

			builder.create();
			builder.show();
		}
		else {
			deleteSelected();
		}
	}

	public void onDeleteModeCloseClick(View v) {
		switchFragment(titleFragment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		unregisterReceiver(refreshReceiver);
	}

	public void onMainDeleteClick(View v) {
		switchFragment(deleteFragment);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			// Do Nothing
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Acts only while the title fragment is visible and the view carries a Reminder tag. A shared
	 * reminder not yet accepted opens the share screen; any other reminder opens the base view
	 * intent.
	 */
	public void onReminderClick(View v) {
		if(titleFragment.isVisible()) {
			if(v.getTag() instanceof Reminder) {
				Reminder reminder = (Reminder) v.getTag();

				DebugLog.log("JON onReminderClick reminder.isSharedAccepted(): " + reminder.isSharedAccepted());
				DebugLog.log("JON onReminderClick reminder.isShared(): " + reminder.isShared());
				Intent intent;
				if(reminder.isShared() && !reminder.isSharedAccepted()) {
					intent = ReminderBaseActivity.getShareIntent(
							getApplicationContext(), reminder.getFreeText(), reminder.getImageUrl(), reminder.getVoiceUrl(), true, reminder.getPhoneNumber(),
							"" + reminder.getDate().getTime(), "" + reminder.getOriginalCreationDate().getTime(), "", "" + reminder.getType(), false, reminder.getReminderId(), false, true);
				}
				else {
					intent = ReminderBaseActivity.getViewIntent(RemindersMagicLogActivity.this, reminder);	
				}
				
				// Only an intent with a target component can be started
				if (intent.getComponent() != null) {
					startActivity(intent);	
				} else {
					new AlertDialog.Builder(this)
					.setTitle("ERROR")
					.setMessage("This Reminder is not supported on the old UI")
					.create()
					.show();
				}
			}
		}
	}

	/**
	 * Every return to the activity reloads the list from the store.
	 */
	@Override
	public void onResume() {
		super.onResume();
		reloadReminders();
	}

	public void onSelectAllClick(View v) {
		setAllSelected(true);
	}

	public void onToDoButtonClick(View v) {
		completedTab = false;
		magicTab = false;
		todoTab = true;
		rebuildList();
	}

	/**
	 * For an admin, the toast is shown again on each tick of a 5000 ms timer with a 1000 ms
	 * interval, keeping the message up for about five seconds. Otherwise the magic selection
	 * screen opens and finish closes this list.
	 */
	public void tryMagic() {
		if (reminderStore.isMagicAdmin()) {
			final String text = getString(R.string.admin_canot_create_message);

			final Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
			toast.show();
			new CountDownTimer(5000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					toast.show();
				}

				@Override
				public void onFinish() {
					toast.show();
				}
			}.start();
		}
		else {
			Intent goToMagicIntent = new Intent(this, ReminderMagicSelectionActivity.class);
			startActivity(goToMagicIntent);
			finish();
		}
	}

	/**
	 * refreshes all checkboxes.
	 */
	protected void refreshCheckboxes() {
		// Covers the same containers as deleteSelected for each tab: all five when not on the
		// completed tab, and only the main, DONE and CANCELED ones when on it.
		ViewGroup group = (ViewGroup)findViewById(R.id.main_scroll_LinearLayout);
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			updateCheckbox(group.getChildAt(i));
		}
		
		if(!completedTab) {
			ViewGroup otherGroup = (ViewGroup)findViewById(R.id.main_scroll_tomorrow_LinearLayout);
			int otherCount = otherGroup.getChildCount();
			for (int i = 0; i < otherCount; i++) {
				updateCheckbox(otherGroup.getChildAt(i));
			}
			otherGroup = (ViewGroup)findViewById(R.id.main_scroll_next_7_days_row);
			otherCount = otherGroup.getChildCount();
			for (int i = 0; i < otherCount; i++) {
				updateCheckbox(otherGroup.getChildAt(i));
			}
			otherGroup = (ViewGroup)findViewById(R.id.main_scroll_later);
			otherCount = otherGroup.getChildCount();
			for (int i = 0; i < otherCount; i++) {
				updateCheckbox(otherGroup.getChildAt(i));
			}
			otherGroup = (ViewGroup)findViewById(R.id.main_scroll_completed);
			otherCount = otherGroup.getChildCount();
			for (int i = 0; i < otherCount; i++) {
				updateCheckbox(otherGroup.getChildAt(i));
			}		
		}
		if(completedTab) {
			ViewGroup otherGroup = (ViewGroup)findViewById(R.id.main_scroll_tomorrow_LinearLayout);
			int otherCount = otherGroup.getChildCount();
			for (int i = 0; i < otherCount; i++) {
				updateCheckbox(otherGroup.getChildAt(i));
			}
			otherGroup = (ViewGroup)findViewById(R.id.main_scroll_next_7_days_row);
			otherCount = otherGroup.getChildCount();
			for (int i = 0; i < otherCount; i++) {
				updateCheckbox(otherGroup.getChildAt(i));
			}
		}
	}

	/**
	 * Holds only the selection-mode title layout; switchFragment swaps it into title_main_layout.
	 */
	public static class DeleteFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View ret = inflater.inflate(R.layout.fragment_reminder_log_main_delete, null);
			return ret;
		}
	}

	public static class MainTitleFragment extends Fragment {

		private TextView completedLabel;
		private ImageView magicImage;
		int todoCount;
		TextView todoCounter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View ret = inflater.inflate(R.layout.fragment_reminder_log_main_title, null);
			Bundle bundle = this.getArguments();

			if (bundle != null)
				todoCount = bundle.getInt("todocount");

			completedLabel = 	(TextView)ret.findViewById(R.id.reminders_completed_textview);
			magicImage = 	(ImageView)ret.findViewById(R.id.reminders_magic_imagview);
			SharedPreferences magicPrefs = getActivity().getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE);
			// Overwrites the activity's static isMagicActive, defaulting to true when the
			// preference is missing.
			isMagicActive = magicPrefs.getBoolean("co.telvanor.settings.isMagicActive", true);
			if (isMagicActive) {
				completedLabel.setText("MAGIC");
				completedLabel.setTextSize(14);
				magicImage.setVisibility(View.VISIBLE);
			}

			todoCounter = (TextView)ret.findViewById(R.id.todo_popup_counter);
			// Mirrors updateTodoBadge, but only hides the badge at zero and leaves its visibility
			// as laid out otherwise.
			if(todoCount > 0){

				if(todoCount > 9) {
					todoCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP,9);
					todoCounter.setText("+9");
				}
				else {
					todoCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP,11);
					String str = String.valueOf(todoCount);
					todoCounter.setText(str);
				}
			}
			else {
				ret.findViewById(R.id.todo_badge_layout).setVisibility(View.INVISIBLE);
			}

			return ret;
		}
	}

	/**
	 * Pairs an inflated row with its reminder so both travel through publishProgress together.
	 */
	static class ListItem {
		View view;
		Reminder reminder;
	}

	/**
	 * The main container is always updated; the other four only when not on the completed tab, so
	 * the DONE and CANCELED rows keep their selection there.
	 */
	public void setAllSelected(boolean sel) {
		ViewGroup group_mainScroll = (ViewGroup)findViewById(R.id.main_scroll_LinearLayout);
		int count_mainScroll = group_mainScroll.getChildCount();
		for (int i = 0; i < count_mainScroll; i++) {
			View v = group_mainScroll.getChildAt(i);
			if(v.getTag() instanceof Reminder) {
				v.setSelected(sel);
				updateCheckbox(v);
			}
		}

		if(!completedTab) {
			ViewGroup group;
			group = (ViewGroup)findViewById(R.id.main_scroll_tomorrow_LinearLayout);
			setGroupSelected(group, sel);
			group = (ViewGroup)findViewById(R.id.main_scroll_next_7_days_row);
			setGroupSelected(group, sel);
			group = (ViewGroup)findViewById(R.id.main_scroll_later);
			setGroupSelected(group, sel);
			group = (ViewGroup)findViewById(R.id.main_scroll_completed);
			setGroupSelected(group, sel);
		}
	}
}
