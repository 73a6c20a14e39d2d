package co.telvanor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.telvanor.reminders.ReminderDbManager.Reminder;
import co.telvanor.utils.DebugLog;

import com.quatezo.android.analytics.AnalyticsHandler;
import com.quatezo.android.utils.ImageUtils;
import com.quatezo.android.utils.PhoneUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Uses reminderStore, formatDayLabel, formatTime, markCompleted, saveReminder and completeReminder
 * without declaring them, so they come from ClickMeBaseActivity or its parents. Every view change
 * here happens on the UI thread or is posted there with runOnUiThread.
 */
public class RemindersLogActivity extends ClickMeBaseActivity {

	/**
	 * Static, so every instance in the process sees the value last read from the settings.
	 */
	private static boolean isMagicActive = false;
	/**
	 * Extra key set to true on the view intents that a row click opens, so the opened screen can
	 * tell it was started from this list.
	 */
	String fromLogScreenExtra = "is_from_log_screen";
	/**
	 * Replaced as a whole on the UI thread by reloadReminders and shrunk by completeReminder.
	 * rebuildList copies it before its background task reads it, so later changes do not reach
	 * rows that are already being built.
	 */
	List<Reminder> reminders = new Vector<Reminder>();
	/** Counts the rebuilds; only the rows of the latest one are attached. */
	int rebuildCount = 0;

	boolean completedMode = false;
	boolean todoMode = false;
	/**
	 * Written only by switchFragment: true while the title header is up, false while the delete
	 * header is up and rows can be selected.
	 */
	boolean mainMode = true;
	/**
	 * Both fragments are created once in onCreate and reused. switchFragment compares by identity,
	 * so these exact instances must be passed to it.
	 */
	Fragment titleFragment;
	Fragment deleteFragment;
	boolean deleteMode;
	/**
	 * Empty-state panels. noMagicReminderLayout replaces noReminderLayout when the magic view has
	 * nothing to show.
	 */
	LinearLayout noReminderLayout;
	LinearLayout noMagicReminderLayout;
	private boolean magicMode = false;
	ImageView settingsButton;

	/**
	 * Read from the "fromStatusBar" extra in onCreate and used only to decide whether to log an
	 * analytics event.
	 */
	boolean fromStatusBar = false;

	/**
	 * Builds an explicit ACTION_VIEW intent for this screen, bound to the application context
	 * rather than to the caller.
	 */
	public static Intent newIntent(final Context packageContext) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(packageContext.getApplicationContext(), RemindersLogActivity.class);
		return intent;
	}

	/**
	 * Pairs a row built off the UI thread with its reminder, so that both travel together through
	 * publishProgress to publishRows.
	 */
	static class ReminderEntry {
		View view;
		Reminder reminder;
	}

	public static class MainTitleFragment extends Fragment {

		int todoCount;
		TextView todoCounter;

		private TextView completedTextView;
		private ImageView magicImageView;

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			// Inflated without a parent, so the root's layout_ attributes are not applied. The
			// fragment manager attaches the returned view.
			final View retv = inflater.inflate(R.layout.fragment_reminder_log_main_title, null);
			final Bundle args = getArguments();
			if (args != null) {
				todoCount = args.getInt("todocount");
			}
			completedTextView = (TextView) retv.findViewById(R.id.reminders_completed_textview);

			magicImageView = (ImageView) retv.findViewById(R.id.reminders_magic_imagview);

			// Overwrites the shared static field that onCreate filled from reminderStore. The
			// preference defaults to true when the key is absent, and every later check of
			// isMagicActive in this class sees the value last written.
			RemindersLogActivity.isMagicActive = this.getActivity().getSharedPreferences("co.telvanor.settings", Context.MODE_PRIVATE).getBoolean("co.telvanor.settings.isMagicActive", true);
			if (RemindersLogActivity.isMagicActive) {

				// With magic active, the completed tab is relabelled MAGIC in a smaller size and
				// the magic icon is shown.
				completedTextView.setText("MAGIC");
				completedTextView.setTextSize(14);
				magicImageView.setVisibility(View.VISIBLE);

			}

			todoCounter = (TextView) retv.findViewById(R.id.todo_popup_counter);

			// The badge rule is: 0 or less hides it, 1 to 9 shows the number at 11sp, and 10 or
			// more shows "+9" at 9sp. For example, 12 gives "+9" and 4 gives "4". updateTodoBadge
			// repeats this rule, so the two must change together.
			if (todoCount > 0) {
				if (todoCount > 9) {
					todoCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
					todoCounter.setText("+9");
				} else {
					todoCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
					final String s = String.valueOf(todoCount);
					todoCounter.setText(s);
				}

			} else {
				// INVISIBLE keeps the badge's space in the layout, so the header does not shift
				// when the count drops to zero.
				retv.findViewById(R.id.todo_badge_layout).setVisibility(View.INVISIBLE);
			}

			return retv;
		}
	}

	/**
	 * Header that replaces the title while rows are being picked for deletion. It only inflates
	 * its layout and holds no state.
	 */
	public static class DeleteFragment extends Fragment {

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			final View retv = inflater.inflate(R.layout.fragment_reminder_log_main_delete, null);

			return retv;
		}
	}

	/**
	 * Swaps the header inside title_main_layout. The commit completes later, but mainMode changes
	 * at once, so click handlers act on the new mode straight away.
	 */
	void switchFragment(final Fragment newFragment) {
		getFragmentManager().beginTransaction().replace(R.id.title_main_layout, newFragment).commit();
		mainMode = (newFragment == titleFragment);

		if (!mainMode) {
			// Entering selection mode always starts with every row unselected. A long press then
			// selects the pressed row after this call.
			setAllSelected(false);
		}

		// Shows or hides every row's checkbox to match the mode just set.
		updateSelectionState();
	}

	/**
	 * The checkbox shows the view's own selected flag; the selection lives in the views and not in
	 * the reminders.
	 */
	protected void updateCheckbox(final View reminderEntryView) {
		final ImageView checkBox = (ImageView) reminderEntryView.findViewById(R.id.reminders_checkbox_imageview);
		// Row layouts without the checkbox view are skipped.
		if (checkBox != null) {
			if (!mainMode) {
				checkBox.setVisibility(View.VISIBLE);
				if (reminderEntryView.isSelected()) {
					checkBox.setImageResource(R.drawable.check_box_full);
				} else {
					checkBox.setImageResource(R.drawable.check_box_empty);
				}
			} else {
				checkBox.setVisibility(View.GONE);
			}
		}
	}

	private void setDeleteMode(final boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	/*
	 * Refreshes the TODO counter badge in the title fragment.
	 */
	private void updateTodoBadge() {
		// Does nothing until the title fragment has a view. Unlike onCreateView, it also sets the
		// badge back to VISIBLE when the count rises above zero.
		final View fragmentView = titleFragment.getView();
		if (fragmentView != null) {
			// A fresh count from the store, read on the calling thread each time the badge is
			// refreshed.
			final int todoCount = reminderStore.countActiveTodos();
			final TextView todoCounter = (TextView) fragmentView.findViewById(R.id.todo_popup_counter);

			if (todoCount > 0) {
				fragmentView.findViewById(R.id.todo_badge_layout).setVisibility(View.VISIBLE);
				if (todoCount > 9) {
					todoCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
					todoCounter.setText("+9");
				} else {
					todoCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
					final String s = String.valueOf(todoCount);
					todoCounter.setText(s);
				}

			} else {
				fragmentView.findViewById(R.id.todo_badge_layout).setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Reminders are loaded and reversed on a new thread, then handed over on the UI thread, where
	 * rebuildList runs.
	 * updateTodoBadge runs at once on the calling thread and does not wait for the load.
	 */
	private void reloadReminders() {

		final Runnable loader = new Runnable() {

			@Override
			public void run() {
				final List<Reminder> loaded = reminderStore.getAllReminders(null);

				// This code runs on the loader thread, so the empty panel is changed through
				// runOnUiThread. The check counts every stored reminder, not only those of the
				// current tab; the task in rebuildList sets the per-tab empty state afterwards.
				if (loaded.size() == 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							noReminderLayout.setVisibility(View.VISIBLE);
							if (todoMode) {
								((TextView) findViewById(R.id.no_reminder_textview)).setText("No TODO's Yet");
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							noReminderLayout.setVisibility(View.GONE);

						}
					});
				}

				// Reversed on the loader thread before the list is handed over.
				// Collections.reverse needs a modifiable list, so getAllReminders must return one.
				Collections.reverse(loaded);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Assigned on the UI thread, so rebuildList and the click handlers only
						// ever see a complete list.
						reminders = loaded;
						rebuildList();
					}
				});
			}
		};

		// Each call starts its own thread. When calls overlap, each one triggers a rebuild, and
		// only the rows of the last rebuild started get attached.
		final Thread refreshThread = new Thread(loader);
		refreshThread.start();

		// Reads the store directly, so the badge can update before the reloaded rows appear.
		updateTodoBadge();
	}

	/**
	 * Completes each selected row in the today group and removes it from the screen. Rows are
	 * collected first and removed afterwards, because removing while indexing would shift the
	 * remaining children.
	 */
	private void deleteSelectedReminders() {
		final ViewGroup scrollLayout = (ViewGroup) findViewById(R.id.main_scroll_LinearLayout);
		final int childCount = scrollLayout.getChildCount();
		final Vector<View> children = new Vector<View>();
		for (int i = 0; i < childCount; i++) {
			final View currentChild = scrollLayout.getChildAt(i);
			// Children without a Reminder tag are skipped, even when selected.
			if (currentChild.isSelected() && (currentChild.getTag() instanceof Reminder)) {
				completeReminder((Reminder) currentChild.getTag());

				children.add(currentChild);

			}
		}

		for (final View child : children) {
			scrollLayout.removeView(child);
		}

		if (!completedMode) {
			removeSelectedFrom((ViewGroup) findViewById(R.id.main_scroll_tomorrow_LinearLayout));
			removeSelectedFrom((ViewGroup) findViewById(R.id.main_scroll_next_7_days_row));
			removeSelectedFrom((ViewGroup) findViewById(R.id.main_scroll_later));
			removeSelectedFrom((ViewGroup) findViewById(R.id.main_scroll_completed));
		}

		if (completedMode) {
			removeSelectedFrom((ViewGroup) findViewById(R.id.main_scroll_tomorrow_LinearLayout));
			removeSelectedFrom((ViewGroup) findViewById(R.id.main_scroll_next_7_days_row));
		}

		if (magicMode) {
			// The magic empty panel shows when every row of the today group was removed, including
			// the case of no rows at all (0 equals 0). For example, 3 rows with 3 selected gives 3
			// == 3, so the panel shows.
			if (childCount == children.size()) {
				noMagicReminderLayout.setVisibility(View.VISIBLE);
			}

		}

		// Returning to the title header also clears any leftover selection through switchFragment.
		switchFragment(titleFragment);
	}

	/**
	 * The whole rebuild is posted with runOnUiThread, so any thread can call it; on the UI thread
	 * the runnable runs at once.
	 */
	private void rebuildList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ViewGroup scrollLayout = (ViewGroup) findViewById(R.id.main_scroll_LinearLayout);
				final ViewGroup scroll_tomorrow_layout = (ViewGroup) findViewById(R.id.main_scroll_tomorrow_LinearLayout);
				final ViewGroup scroll_next_7_days_layout = (ViewGroup) findViewById(R.id.main_scroll_next_7_days_row);
				final ViewGroup scroll_later_layout = (ViewGroup) findViewById(R.id.main_scroll_later);
				final ViewGroup scroll_completed_layout = (ViewGroup) findViewById(R.id.main_scroll_completed);
				// All five groups are emptied first. publishRows of an older rebuild then sees a
				// stale number and adds nothing, so rows never pile up.
				scrollLayout.removeAllViews();
				scroll_tomorrow_layout.removeAllViews();
				scroll_next_7_days_layout.removeAllViews();
				scroll_later_layout.removeAllViews();
				scroll_completed_layout.removeAllViews();

				// Group headers. A header is shown only when a row is added to its group, or by
				// the code of a mode.
				final LinearLayout collapseRow = (LinearLayout) findViewById(R.id.collapse_row);
				final LinearLayout collapseTomorrowRow = (LinearLayout) findViewById(R.id.collapse_tomorrow_row);
				final LinearLayout collapseNext7DaysRow = (LinearLayout) findViewById(R.id.collapse_next_7_days_row);
				final LinearLayout collapseLaterRow = (LinearLayout) findViewById(R.id.collapse_later);
				final LinearLayout collapseCompletedRow = (LinearLayout) findViewById(R.id.collapse_completed);

				if (completedMode) {

					final View fragmentView = titleFragment.getView();
					if (fragmentView != null) {
						((TextView) fragmentView.findViewById(R.id.reminders_completed_textview)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						((TextView) fragmentView.findViewById(R.id.reminders_active_textview)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						((TextView) fragmentView.findViewById(R.id.reminders_todo_textview)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					}

					scrollLayout.setVisibility(View.VISIBLE);

					// Both branches hide the same three headers. In the magic completed view,
					// publishRows shows the tomorrow and next-days headers again once DONE or
					// CANCELED rows are placed.
					if (isMagicActive) {

						collapseRow.setVisibility(View.GONE);
						collapseTomorrowRow.setVisibility(View.GONE);
						collapseNext7DaysRow.setVisibility(View.GONE);

					} else {

						collapseRow.setVisibility(View.GONE);
						collapseTomorrowRow.setVisibility(View.GONE);
						collapseNext7DaysRow.setVisibility(View.GONE);

					}

					collapseLaterRow.setVisibility(View.GONE);
					collapseCompletedRow.setVisibility(View.GONE);

				} else if (todoMode && !completedMode) {

					final View fragmentView = titleFragment.getView();
					if (fragmentView != null) {

						((TextView) fragmentView.findViewById(R.id.reminders_completed_textview)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						((TextView) fragmentView.findViewById(R.id.reminders_active_textview)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						((TextView) fragmentView.findViewById(R.id.reminders_todo_textview)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					}

					scrollLayout.setVisibility(View.VISIBLE);
					collapseRow.setVisibility(View.GONE);
					collapseTomorrowRow.setVisibility(View.GONE);
					collapseNext7DaysRow.setVisibility(View.GONE);
					collapseLaterRow.setVisibility(View.GONE);
					collapseCompletedRow.setVisibility(View.GONE);

				} else {
					// The active view puts back the default group titles, which the magic
					// completed view replaces with DONE and CANCELED.
					final View fragmentView = titleFragment.getView();
					if (fragmentView != null) {

						((TextView) fragmentView.findViewById(R.id.reminders_active_textview)).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						((TextView) fragmentView.findViewById(R.id.reminders_completed_textview)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
						((TextView) fragmentView.findViewById(R.id.reminders_todo_textview)).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

						((TextView) findViewById(R.id.heder_text)).setText(R.string.list_today_title);
						((TextView) findViewById(R.id.tomorrow_header)).setText(R.string.tomorrow);
						((TextView) findViewById(R.id.next_7_days_header)).setText("Next 7 days");

					}
				}

				// Each rebuild replaces these listeners, so the collapsed flag restarts from the
				// stored state each time. Every toggle is saved in reminderStore, and that value
				// also drives the collapse loop in publishRows.
				collapseRow.setOnClickListener(new OnClickListener() {
					boolean collapsed = !reminderStore.isTodayListOpen(); // oposite
																					// since
																					// in
																					// use
																					// of
																					// toggle

					@Override
					public void onClick(final View view) {

						if (collapsed == false) {
							scrollLayout.setVisibility(View.GONE);
							collapsed = true;
							((ImageView) findViewById(R.id.collapse_row_image)).setImageResource(R.drawable.open_list);
							reminderStore.setTodayListOpen(false);

						} else {
							scrollLayout.setVisibility(View.VISIBLE);
							collapsed = false;
							((ImageView) findViewById(R.id.collapse_row_image)).setImageResource(R.drawable.close_list);
							reminderStore.setTodayListOpen(true);

						}
					}
				});

				// Same toggle for the tomorrow group, backed by its own stored flag.
				collapseTomorrowRow.setOnClickListener(new OnClickListener() {

					boolean collapsed = !reminderStore.isTomorrowListOpen(); // oposite
																				// since
																				// in
																				// use
																				// of
																				// toogeling

					@Override
					public void onClick(final View view) {

						if (collapsed == false) {
							scroll_tomorrow_layout.setVisibility(View.GONE);
							collapsed = true;
							((ImageView) findViewById(R.id.collapse_tomorrow_row_image)).setImageResource(R.drawable.open_list);
							reminderStore.setTomorrowListOpen(false);
							;
						} else {
							scroll_tomorrow_layout.setVisibility(View.VISIBLE);
							collapsed = false;
							((ImageView) findViewById(R.id.collapse_tomorrow_row_image)).setImageResource(R.drawable.close_list);
							reminderStore.setTomorrowListOpen(true);
							;
						}

					}
				});

				// Same toggle for the next-days group.
				collapseNext7DaysRow.setOnClickListener(new OnClickListener() {

					boolean collapsed = !reminderStore.is7DaysListOpen(); // oposite since in
																					// use of
																					// toogeling

					@Override
					public void onClick(final View view) {

						if (collapsed == false) {
							scroll_next_7_days_layout.setVisibility(View.GONE);
							collapsed = true;
							((ImageView) findViewById(R.id.collapse_next_7_days_row_image)).setImageResource(R.drawable.open_list);
							reminderStore.set7DaysListOpen(false);
						} else {
							scroll_next_7_days_layout.setVisibility(View.VISIBLE);
							collapsed = false;
							((ImageView) findViewById(R.id.collapse_next_7_days_row_image)).setImageResource(R.drawable.close_list);
							reminderStore.set7DaysListOpen(true);
						}

					}
				});

				// Same toggle for the later group.
				collapseLaterRow.setOnClickListener(new OnClickListener() {

					boolean collapsed = !reminderStore.isLaterListOpen(); // oposite since
																				// in use
																				// of
																				// toogeling

					@Override
					public void onClick(final View view) {

						if (collapsed == false) {
							scroll_later_layout.setVisibility(View.GONE);
							collapsed = true;
							((ImageView) findViewById(R.id.collapse_later_image)).setImageResource(R.drawable.open_list);
							reminderStore.setLaterListOpen(false);
						} else {
							scroll_later_layout.setVisibility(View.VISIBLE);
							collapsed = false;
							((ImageView) findViewById(R.id.collapse_later_image)).setImageResource(R.drawable.close_list);
							reminderStore.setLaterListOpen(true);
						}

					}
				});

				// The completed group's open state is not stored: the flag starts false on every
				// rebuild, so the first click always collapses the group.
				collapseCompletedRow.setOnClickListener(new OnClickListener() {

					boolean collapsed = false;

					@Override
					public void onClick(final View view) {

						if (collapsed == false) {
							scroll_completed_layout.setVisibility(View.GONE);
							collapsed = true;
							((ImageView) findViewById(R.id.collapse_completed_image)).setImageResource(R.drawable.open_list);

						} else {
							scroll_completed_layout.setVisibility(View.VISIBLE);
							collapsed = false;
							((ImageView) findViewById(R.id.collapse_completed_image)).setImageResource(R.drawable.close_list);
						}
					}
				});

				// Rows are inflated and filled in loadRows on the background thread, from a copy
				// of the list taken here, so a reload or a delete meanwhile leaves it alone.
				// Direct view tweaks from there are posted with runOnUiThread. publishRows runs on
				// the UI thread through onProgressUpdate and attaches rows to their groups, so
				// nothing is added to the screen until every row is built, and nothing at all
				// once a later rebuild has cleared the groups.
				final List<Reminder> shown = new Vector<Reminder>(reminders);
				// The rebuild number is captured here. publishRows compares it with rebuildCount
				// to drop rows from a superseded rebuild.
				final int rebuild = ++rebuildCount;
				// Work is split across threads: doInBackground calls loadRows on a worker thread,
				// and onProgressUpdate calls publishRows on the UI thread.
				new AsyncTask<Void, ReminderEntry, Object>() {

					// Inflates rows off the UI thread. Any change to an inflated view's children
					// is posted with runOnUiThread instead of being made here.
					protected Object loadRows(final Void... params) {
						View entryView;

						// Keeps the entries in list order, which after reloadReminders is the
						// reverse of the store's order.
						final Vector<ReminderEntry> cached = new Vector<ReminderEntry>();
						// First filter, on completion. For example, in the active view
						// (completedMode false, magicMode false) with isMagicActive false, a
						// completed non-magic reminder differs from completedMode, and
						// isMagicActive (false) differs from completed (true), so it is skipped.
						// With isMagicActive true the two match, so it gets the complete layout.
						for (final Reminder reminder : shown) {
							// reminder type
							/* 0 = one time, 1 = daily, 2 = weekly, 3 = monthly */

							if (reminder.isCompleted() != completedMode) {

								if (magicMode) {

									entryView = getLayoutInflater().inflate(R.layout.reminder_entry_element_complete, null);

								} else {

									if (isMagicActive != reminder.isCompleted()) {
										continue;
									} else {
										entryView = getLayoutInflater().inflate(R.layout.reminder_entry_element_complete, null);
									}

								}
							}

							// Second filter: the magic view shows only magic reminders and the
							// other views only non-magic ones. The completed view also drops
							// reminders that are neither completed nor magic.
							if ((reminder.isMagic() && !magicMode) || (!reminder.isMagic() && magicMode) || (completedMode && (!reminder.isCompleted() && !reminder.isMagic()))) {
								continue;
							}

							// Magic rows use their own layout, replacing any layout chosen above.
							if ((reminder.isMagic()) && magicMode) {
								entryView = getLayoutInflater().inflate(R.layout.reminder_magic_entry_element, null);
								final View magicEntryView = entryView;

								// A type of 100 shows the reminders_new marker; any other type
								// hides it. Both cases hide the recurrence icon.
								if (reminder.getType() == 100) {

									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											magicEntryView.findViewById(R.id.reminders_new).setVisibility(View.VISIBLE);
											magicEntryView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.GONE);

										}
									});

								} else {

									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											magicEntryView.findViewById(R.id.reminders_new).setVisibility(View.GONE);
											magicEntryView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.GONE);

										}
									});

								}

							} else {

								if (completedMode) {

									if (reminder.isTodo()) {

										entryView = getLayoutInflater().inflate(R.layout.reminder_entry_element_active_todo, null);

									} else {
										entryView = getLayoutInflater().inflate(R.layout.reminder_entry_element_complete, null);
									}

								} else if (!completedMode && todoMode) {
									entryView = getLayoutInflater().inflate(R.layout.reminder_entry_element_active_todo, null);
								} else {
									entryView = getLayoutInflater().inflate(R.layout.reminder_entry_element, null);
								}

								// With magic active, the active view uses the complete layout
								// instead of the plain one.
								if (isMagicActive && (!completedMode && !todoMode)) {
									entryView = getLayoutInflater().inflate(R.layout.reminder_entry_element_complete, null);
								}
							}

							// With magic active, completed rows are greyed and struck through.
							if (isMagicActive && reminder.isCompleted()) {
								final View completedEntryView = entryView;

								runOnUiThread(new Runnable() {
									public void run() {

										final TextView freeText = (TextView) completedEntryView.findViewById(R.id.reminders_text);
										final ImageView contactImage = (ImageView) completedEntryView.findViewById(R.id.reminders_contact_image_imageview);
										final TextView contactName = (TextView) completedEntryView.findViewById(R.id.reminders_contact_name_textview);
										final TextView contactDate = (TextView) completedEntryView.findViewById(R.id.reminders_contact_date_textview);
										final TextView contactTime = (TextView) completedEntryView.findViewById(R.id.reminders_contact_time_textview);

										// Setting alpha for all texts
										contactName.setTextColor(Color.argb(70, 0, 0, 0));
										// Color.argb(70, 0, 0, 0) is black at 70 of 255 alpha,
										// about 27 percent opacity; the image is drawn at half
										// opacity.
										freeText.setTextColor(Color.argb(70, 0, 0, 0));
										contactDate.setTextColor(Color.argb(70, 0, 0, 0));
										contactTime.setTextColor(Color.argb(70, 0, 0, 0));

										// Same dimming as that applied to unaccepted shared rows
										// in publishRows.
										contactImage.setAlpha(0.5f);

										// Strike-through
										freeText.setPaintFlags(freeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
										contactName.setPaintFlags(freeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

									}
								});

							}

							// A row that passes both filters is kept together with its reminder,
							// even when publishRows later attaches it nowhere.
							final ReminderEntry entry = new ReminderEntry();
							entry.view = entryView;
							entry.reminder = reminder;
							cached.add(entry);

						}

						// One publishProgress call carries every entry. When nothing passes the
						// filters, the array is empty and publishRows attaches nothing.
						final ReminderEntry[] entries = new ReminderEntry[cached.size()];
						cached.toArray(entries);
						publishProgress(entries);
						// The number of rows built drives the empty-state panels posted below.
						final int size = cached.size();

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								TextView noReminderText = (TextView) findViewById(R.id.no_reminder_textview);

								if (size > 0) {
									noReminderLayout.setVisibility(View.GONE);
									noMagicReminderLayout.setVisibility(View.GONE);
									if (completedMode || todoMode || reminderStore.isTodayListOpen()) {
										findViewById(R.id.main_scroll_LinearLayout).setVisibility(View.VISIBLE);
									}
								} else {
									if (magicMode) {

										final ViewGroup scrollLayout = (ViewGroup) findViewById(R.id.main_scroll_LinearLayout);
										noReminderLayout.setVisibility(View.GONE);
										noMagicReminderLayout.setVisibility(View.VISIBLE);

									} else if (todoMode) {
										noReminderLayout.setVisibility(View.VISIBLE);
										noMagicReminderLayout.setVisibility(View.GONE);
										noReminderText.setText("No TODO's Yet");

									} else if (!todoMode && !completedMode && !magicMode) {
										noMagicReminderLayout.setVisibility(View.GONE);
										noReminderLayout.setVisibility(View.VISIBLE);
										noReminderText.setText(R.string.no_reminder_yet_message);
									}
								}
							}
						});

						return null;
					}

					// Runs on the UI thread. It wires each row, fills its views and attaches it to
					// a group.
					protected void publishRows(final ReminderEntry... entries) {
						// Stale check. For example, if rebuild 3 is superseded by rebuild 4,
						// rebuildCount is 4 and rebuild 3's rows are dropped.
						if (rebuild != rebuildCount) {
							return;
						}

						for (final ReminderEntry reminderEntry : entries) {

							final View rowView = reminderEntry.view;
							// The tag is set first. Clicks, deletion and selection all find a
							// row's reminder through it.
							rowView.setTag(reminderEntry.reminder);

							// In main mode a long press switches to the delete header, which
							// clears selections, and then selects the pressed row. In selection
							// mode it does nothing. Returning true keeps a click from following.
							rowView.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(final View v) {
									if (mainMode) {
										switchFragment(deleteFragment);
										v.setSelected(true);
										updateCheckbox(v);
									}
									return true;
								}

							});

							// In main mode a click opens the reminder; in selection mode it
							// toggles the row's selection and checkbox.
							rowView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(final View v) {
									
									DebugLog.log("KAI view.setOnClickListener");
									if (mainMode) {
										Intent intent;

										// A reminder not yet accepted opens through the share
										// intent, with its dates passed as millisecond strings.
										// Accepted ones open the magic or the regular view screen.
										if (!reminderEntry.reminder.isSharedAccepted()) {

											intent = ReminderBaseActivity.getShareIntent(getApplicationContext(), reminderEntry.reminder.getFreeText(), reminderEntry.reminder.getImageUrl(), reminderEntry.reminder.getVoiceUrl(), true,
																											reminderEntry.reminder.getPhoneNumber(), "" + reminderEntry.reminder.getDate().getTime(), "" + reminderEntry.reminder.getOriginalCreationDate().getTime(), "", ""
																																							+ reminderEntry.reminder.getType(), false, reminderEntry.reminder.getReminderId(), false, true);
										} else {

											// Magic reminders open ReminderMagicActivity's view;
											// all others open ReminderActivity's view.
											if (reminderEntry.reminder.isMagic()) {

												intent = ReminderMagicActivity.getMagicViewIntent(RemindersLogActivity.this, reminderEntry.reminder);

											} else {
												intent = ReminderActivity.getViewIntent(RemindersLogActivity.this, reminderEntry.reminder);
											}

											// Only the view intents carry the flag; the share
											// intent does not.
											intent.putExtra(fromLogScreenExtra, true);
										}

										startActivity(intent);
									} else {
										v.setSelected(!v.isSelected());
										updateCheckbox(v);
									}
								}

							});

							final Reminder tag = (Reminder) rowView.getTag();
							// The indicator is only switched on here and is never hidden.
							if (tag.isImportant()) {
								rowView.findViewById(R.id.is_important_indicator).setVisibility(View.VISIBLE);
							}

							if (tag.isTodo()) {

								if (todoMode || completedMode) {
									final ImageView todo_completed_indicator = (ImageView) rowView.findViewById(R.id.reminders_todo_completed_indicator);
									if (todo_completed_indicator != null) {
										if (tag.isCompleted()) {
											todo_completed_indicator.setImageResource(R.drawable.check_box_full);
										}

										todo_completed_indicator.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(final View v) {

												// The new state is stored first, then the icon is
												// flipped. Without magic, the row is just hidden instead
												// of rebuilt. With magic, reloadReminders starts a
												// background reload that reads the stored state.
												if (tag.isTodo()) {
													markCompleted(tag, !tag.isCompleted());
													if (tag.isCompleted()) {
														((ImageView) v).setImageResource(R.drawable.check_box_full);
														if (!isMagicActive) {
															rowView.setVisibility(View.GONE);
														} else {

															reloadReminders();
														}

													} else {
														((ImageView) v).setImageResource(R.drawable.check_box_empty);
														if (!isMagicActive) {
															rowView.setVisibility(View.GONE);
														} else {

															reloadReminders();
														}
													}
													updateTodoBadge();
												}
											}
										});
									}

								}

							}

							// These two views are used without null checks, so every row layout
							// must contain them.
							final ImageView contactImage = (ImageView) rowView.findViewById(R.id.reminders_contact_image_imageview);
							final TextView contactName = (TextView) rowView.findViewById(R.id.reminders_contact_name_textview);
							// Plain rows (no voice, not shared, type 0, accepted) get more top and
							// right padding and 16dip date and time text. For example, dpToPx(16)
							// at density 2 is 32 px.
							if ((tag.getVoiceUrl() == null) && (!tag.isShared() && (tag.getType() == 0)) && tag.isSharedAccepted()) {
								final LinearLayout date_and_indication_layout = (LinearLayout) rowView.findViewById(R.id.date_and_indication_layout);
								if (date_and_indication_layout != null) {
									// The padding is applied only in layouts that have this
									// container.
									date_and_indication_layout.setPadding(0, dpToPx(16), dpToPx(15), 0);
								}

								((TextView) rowView.findViewById(R.id.reminders_contact_time_textview)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
								((TextView) rowView.findViewById(R.id.reminders_contact_date_textview)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
							}

							if (tag.isMagic()) {

								// A magic row's name is its free text, or the app name when the
								// text is null or empty.
								contactName.setText(((tag.getFreeText() != null) && (tag.getFreeText().length() > 0)) ? tag.getFreeText() : getString(R.string.app_name));

							} else {

								// The contact lookup runs on the UI thread, once per row with a
								// phone number. When no contact is found, the generic title is
								// used and an error is logged.
								if (tag.hasPhoneNumber()) {

									// new look up of the contact.
									final PhoneUtils.Contact contact = PhoneUtils.lookupContact(RemindersLogActivity.this, tag.getPhoneNumber(), false);
									// Rows with an image path skip this branch's name fallback
									// only for the picture; the name is set here either way.
									if (contact != null) {
										contactName.setText(contact.name);
									} else {
										contactName.setText(R.string.reminder_title);
										Log.e("ReminderLogActivity", " Contact was not found in DB!");
									}

								} else {
									contactName.setText(R.string.reminder_title);
								}

							}

							// Only paths longer than one character are loaded. Global layout fires
							// repeatedly, so a non-null tag on the image view marks it as already
							// loaded, and the listener removes itself after its first call. The
							// file is scaled to a 200 by 200 target and center-cropped.
							if ((tag.getImageUrl() != null) && (tag.getImageUrl().length() > 1)) {
								contactImage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										if (contactImage.getTag() == null) {
											ImageUtils.setScaledImageFromFile(contactImage, new File(tag.getImageUrl()), 200, 200);
											contactImage.setScaleType(ScaleType.CENTER_CROP);
											contactImage.setTag(new Object());
										}
										contactImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
								});

							} else {

								// new look up of the contact.
								final PhoneUtils.Contact contact = PhoneUtils.lookupContact(RemindersLogActivity.this, tag.getPhoneNumber(), false);

								// The picture fallback order is: magic rows use the magic
								// drawable; a contact with a photo gets it loaded after layout;
								// rows without a number use the launcher icon; rows with a number
								// but no photo keep the layout's image.
								if (tag.isMagic()) {
									contactImage.setImageResource(R.drawable.magic);
								} else if (contact != null && (contact.photoUri != null)) {

									// The photo loads on the first layout pass, and the listener
									// then removes itself, so it loads only once.
									contactImage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											ImageUtils.setImageFromUri(contactImage, contact.photoUri);
											contactImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										}
									});
								} else {
									if (!tag.hasPhoneNumber()) {
										contactImage.setImageResource(R.drawable.ic_launcher);
									}
								}

							}

							// The background is made transparent for every row, whatever picture
							// was chosen.
							contactImage.setBackgroundColor(Color.TRANSPARENT);
							// Location reminders show the GPS label and no time. A date of 0
							// leaves both texts empty. Any other date shows a day label and a
							// time.
							String dateText = "";
							String timeText = "";
							if (tag.hasLocation()) {
								dateText = getString(R.string.reminder_log_gps_text);

							} else if (tag.getDate().getTime() != 0) {
								dateText = formatDayLabel(tag.getDate().getTime(), true);
								timeText = formatTime(tag.getDate().getTime());
							}

							final TextView dateTextView = (TextView) rowView.findViewById(R.id.reminders_contact_date_textview);
							dateTextView.setText(dateText);

							final TextView timeTextView = (TextView) rowView.findViewById(R.id.reminders_contact_time_textview);
							timeTextView.setText(timeText);

							// The camera icon is always hidden. The voice icon shows only when a
							// voice URL is set.
							rowView.findViewById(R.id.reminders_camera_icon_imageview).setVisibility(View.GONE);
							rowView.findViewById(R.id.reminders_record_icon_imageview).setVisibility((tag.getVoiceUrl() != null)?View.VISIBLE:View.GONE);
							// The recurrence icon shows for types 1 to 98. The switch below then
							// resets types 0 to 3 and sets their icon; for example, type 2 shows
							// the weekly image and type 100 stays hidden.
							rowView.findViewById(R.id.reminders_recurrent_imageview).setVisibility((tag.getType() > 0 && tag.getType() < 99)?View.VISIBLE:View.GONE);
									
							// Negative types skip the switch, and types above 3 keep the
							// visibility set just above.
							if (tag.getType() >= 0) {

								switch (tag.getType()) {

								case 0:

									rowView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.GONE);

									break;

								case 1:

									rowView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.VISIBLE);
									((ImageView) rowView.findViewById(R.id.reminders_recurrent_imageview)).setImageResource(R.drawable.daily_hollow_torkiz);


									break;

								case 2:

									rowView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.VISIBLE);
									((ImageView) rowView.findViewById(R.id.reminders_recurrent_imageview)).setImageResource(R.drawable.weekly_hollow_torkiz);

									break;

								case 3:

									rowView.findViewById(R.id.reminders_recurrent_imageview).setVisibility(View.VISIBLE);
									((ImageView) rowView.findViewById(R.id.reminders_recurrent_imageview)).setImageResource(R.drawable.monthly_hollow_torkiz);

									break;
								}

							}

							// A null free text clears the text view. A non-null text is handled as
							// described below.
							if (tag.getFreeText() != null) {

								// Magic rows with text hide the name and let the text wrap. Magic
								// rows with empty text show MAGIC as the name and an empty text.
								if (tag.isMagic()) {

									if (tag.getFreeText().length() > 0) {
										((TextView) rowView.findViewById(R.id.reminders_text)).setText(tag.getFreeText());
										contactName.setVisibility(View.GONE);
										((TextView) rowView.findViewById(R.id.reminders_text)).setSingleLine(false);

										final TextView t = (TextView) rowView.findViewById(R.id.reminders_text);
										t.setSingleLine(false);
										// Posted because getLineCount returns 0 until the TextView
										// has been laid out. Text that wraps past 3 lines drops to
										// 11sp.
										t.post(new Runnable() {
											@Override
											public void run() {
												if (t.getLineCount() > 3) {
													t.setTextSize(11);

												}
											}
										});

									} else {
										((TextView) rowView.findViewById(R.id.reminders_contact_name_textview)).setText("MAGIC");
										((TextView) rowView.findViewById(R.id.reminders_text)).setText("");
									}

								} else {
									((TextView) rowView.findViewById(R.id.reminders_text)).setText(tag.getFreeText());
								}

								// Rows without a phone number hide the name and use the same wrap
								// and shrink rule for the text.
								if (tag.getPhoneNumber() == null) {
									contactName.setVisibility(View.GONE);
									((TextView) rowView.findViewById(R.id.reminders_text)).setSingleLine(false);

									final TextView t = (TextView) rowView.findViewById(R.id.reminders_text);
									t.setSingleLine(false);
									t.post(new Runnable() {
										@Override
										public void run() {
											if (t.getLineCount() > 3) {
												t.setTextSize(11);

											}
										}
									});
								}

							} else {
								((TextView) rowView.findViewById(R.id.reminders_text)).setText("");
							}

							// Rows built while the delete header is up show an empty checkbox,
							// since a fresh row is unselected.
							updateCheckbox(rowView);

							// Places the row. In the completed view without magic, every row goes
							// to the today group.
							if (completedMode) {
								if (magicMode) {

									// In the magic completed view, a task state of 4 goes to the
									// tomorrow group, retitled DONE. Other completed rows go to
									// the next-days group, retitled CANCELED. The rest go to the
									// today group.
									if (tag.getMagicTaskState() == 4) {
										scroll_tomorrow_layout.addView(rowView);
										((TextView) findViewById(R.id.tomorrow_header)).setText("DONE");
										findViewById(R.id.collapse_tomorrow_row).setVisibility(View.VISIBLE);
									} else if (tag.isCompleted()) {
										scroll_next_7_days_layout.addView(rowView);
										((TextView) findViewById(R.id.next_7_days_header)).setText("CANCELED");
										findViewById(R.id.collapse_next_7_days_row).setVisibility(View.VISIBLE);
									} else {
										scrollLayout.addView(rowView);
									}

								} else {
									scrollLayout.addView(rowView);
								}
							} else if (todoMode && !completedMode) {

								if (tag.isTodo()) {

									scrollLayout.addView(rowView);

								}

							} else {

								// In the active view, rows are grouped by date against midnights
								// computed from the current time.
								final Date reminderDate = new Date(tag.getDate().getTime());

								final Calendar tomorrow = Calendar.getInstance();
								// Adding to DAY_OF_WEEK moves the date by whole days. Only hour,
								// minute and second are cleared, so each bound keeps the current
								// milliseconds.
								tomorrow.add(Calendar.DAY_OF_WEEK, 1);
								tomorrow.set(Calendar.HOUR_OF_DAY, 0);
								tomorrow.set(Calendar.MINUTE, 0);
								tomorrow.set(Calendar.SECOND, 0);

								final Calendar day_after_tomorrow = Calendar.getInstance();
								day_after_tomorrow.add(Calendar.DAY_OF_WEEK, 2);
								day_after_tomorrow.set(Calendar.HOUR_OF_DAY, 0);
								day_after_tomorrow.set(Calendar.MINUTE, 0);
								day_after_tomorrow.set(Calendar.SECOND, 0);

								final Calendar next_7_days = Calendar.getInstance();
								// The next-days bound is 9 days ahead. For example, on Monday at
								// 15:00 the bounds are Tuesday 00:00, Wednesday 00:00 and
								// Wednesday of the next week at 00:00, so a Thursday reminder
								// lands in the next-days group.
								next_7_days.add(Calendar.DAY_OF_WEEK, 9);
								next_7_days.set(Calendar.HOUR_OF_DAY, 0);
								next_7_days.set(Calendar.MINUTE, 0);
								next_7_days.set(Calendar.SECOND, 0);

								if (!isMagicActive) {
									if (tag.isTodo()) {
										continue;
									}

									if (reminderDate.getTime() < tomorrow.getTime().getTime()) {
										scrollLayout.addView(rowView);
										findViewById(R.id.collapse_row).setVisibility(View.VISIBLE);
									} else if (reminderDate.getTime() < day_after_tomorrow.getTime().getTime()) {
										scroll_tomorrow_layout.addView(rowView);
										findViewById(R.id.collapse_tomorrow_row).setVisibility(View.VISIBLE);
									} else if (reminderDate.getTime() < next_7_days.getTime().getTime()) {
										scroll_next_7_days_layout.addView(rowView);
										findViewById(R.id.collapse_next_7_days_row).setVisibility(View.VISIBLE);
									} else {
										scroll_later_layout.addView(rowView);
										findViewById(R.id.collapse_later).setVisibility(View.VISIBLE);
									}
								} else {

									if (tag.isTodo()) {
										continue;
									}

									// With magic active, completed rows go to the completed group
									// before any date test.
									if (tag.isCompleted()) {
										scroll_completed_layout.addView(rowView);
										findViewById(R.id.collapse_completed).setVisibility(View.VISIBLE);
									} else if (reminderDate.getTime() < tomorrow.getTime().getTime()) {
										scrollLayout.addView(rowView);
										findViewById(R.id.collapse_row).setVisibility(View.VISIBLE);
									} else if (reminderDate.getTime() < day_after_tomorrow.getTime().getTime()) {
										scroll_tomorrow_layout.addView(rowView);
										findViewById(R.id.collapse_tomorrow_row).setVisibility(View.VISIBLE);
									} else if (reminderDate.getTime() < next_7_days.getTime().getTime()) {
										scroll_next_7_days_layout.addView(rowView);
										findViewById(R.id.collapse_next_7_days_row).setVisibility(View.VISIBLE);
									} else {
										scroll_later_layout.addView(rowView);
										findViewById(R.id.collapse_later).setVisibility(View.VISIBLE);
									}

								}
							}

							// Applies the stored collapsed state again after each row, outside the
							// completed view, so groups that are closed stay hidden with the open
							// arrow.
							if (!completedMode) {
								if (!reminderStore.isTodayListOpen()) {
									scrollLayout.setVisibility(View.GONE);
									((ImageView) findViewById(R.id.collapse_row_image)).setImageResource(R.drawable.open_list);
								}

								if (!reminderStore.isTomorrowListOpen()) {
									scroll_tomorrow_layout.setVisibility(View.GONE);
									((ImageView) findViewById(R.id.collapse_tomorrow_row_image)).setImageResource(R.drawable.open_list);
								}

								if (!reminderStore.is7DaysListOpen()) {
									scroll_next_7_days_layout.setVisibility(View.GONE);
									((ImageView) findViewById(R.id.collapse_next_7_days_row_image)).setImageResource(R.drawable.open_list);
								}

								if (!reminderStore.isLaterListOpen()) {
									scroll_later_layout.setVisibility(View.GONE);
									((ImageView) findViewById(R.id.collapse_later_image)).setImageResource(R.drawable.open_list);
								}
							}

							// In the magic view with the today list stored closed, the today group
							// is hidden and its header reads MAGIC.
							if (magicMode) {

								if (isMagicActive && !reminderStore.isTodayListOpen()) {

									scrollLayout.setVisibility(View.GONE);
									((ImageView) findViewById(R.id.collapse_row_image)).setImageResource(R.drawable.open_list);
									((TextView) findViewById(R.id.heder_text)).setText("MAGIC");

								}

							}

							final ImageView shareIcon = (ImageView) rowView.findViewById(R.id.reminders_share_icon_imageview);

							if (!tag.isSharedAccepted()) {
								if ((tag.getDate().getTime() < System.currentTimeMillis())&& !tag.isTodo()  ) {
									rowView.findViewById(R.id.reminders_share_icon_imageview_v).setVisibility(View.GONE);
								} else {
									final ImageView shareV = (ImageView) rowView.findViewById(R.id.reminders_share_icon_imageview_v);
									shareV.setVisibility(View.VISIBLE);
									shareV.setClickable(true);
									shareV.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(final View v) {
											DebugLog.log("KAI Save the reminder");
											// Accepting sets the flag on this reminder object,
											// saves it, cancels its notification and rebuilds from
											// the current list.
											tag.setSharedAccepted(true);
											saveReminder(tag, true);
											// The notification id is the last four decimal digits
											// of the reminder's date in milliseconds, so it is
											// always 0 to 9999. For example, 1700000012345 becomes
											// "2345", which becomes 2345. A date of 0 (a todo
											// without a date) has no such notification and is
											// skipped. The same derivation and guard are used in
											// completeReminder and must stay in step with it so
											// both cancel the same notification.
											if (tag.getDate().getTime() > 0) {
												cancelReminderNotification(Integer.parseInt((""+tag.getDate().getTime()).substring((""+tag.getDate().getTime()).length( )- 4)));
											}
											// The rebuild uses the reminders field as it is;
											// nothing is read from the store here.
											rebuildList();
										}
									});
								}

								final ImageView shareXImageView = (ImageView) rowView.findViewById(R.id.reminders_share_icon_imageview_x);
								shareXImageView.setVisibility(View.VISIBLE);
								shareXImageView.setClickable(true);
								shareXImageView.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(final View v) {
										DebugLog.log("KAI Dismiss the reminder");
										// Dismissing goes through completeReminder, which drops
										// the reminder from the list and cancels both of its
										// notifications before the rebuild.
										completeReminder(tag);
										rebuildList();

									}
								});

								shareIcon.setVisibility(View.VISIBLE);

								contactName.setTextColor(Color.argb(70, 0, 0, 0));
								((TextView) rowView.findViewById(R.id.reminders_text)).setTextColor(Color.argb(70,0, 0, 0));
								dateTextView.setTextColor(Color.argb(70, 0, 0, 0));
								timeTextView.setTextColor(Color.argb(70, 0, 0, 0));
								contactImage.setAlpha(0.5f);

							} else if (tag.isShared() && tag.isSharedAccepted()) {
								shareIcon.setVisibility(View.VISIBLE);
							}

							if (tag.isTodo()) {
								if ((shareIcon.getVisibility() == View.VISIBLE) && (rowView.findViewById(R.id.reminders_record_icon_imageview).getVisibility() == View.GONE)) {
									((ViewGroup.MarginLayoutParams) shareIcon.getLayoutParams()).rightMargin = dpToPx(12);
								}

								if ((shareIcon.getVisibility() == View.GONE) && (rowView.findViewById(R.id.reminders_record_icon_imageview).getVisibility() == View.VISIBLE)) {
									((ViewGroup.MarginLayoutParams) rowView.findViewById(R.id.reminders_record_icon_imageview).getLayoutParams()).rightMargin = dpToPx(9);
								}
							}

						}
					}

					// Only a thin wrapper, so that loadRows carries the background work.
					@Override
					protected Object doInBackground(final Void... params) {
						return loadRows(params);
					}

					// Receives the single batch that loadRows publishes.
					@Override
					protected void onProgressUpdate(final ReminderEntry... values) {
						publishRows(values);
					}
				}.execute();
			} // ..run
		});
	}

	/**
	 * Same complete-and-remove pass as deleteSelectedReminders, applied to one group.
	 */
	void removeSelectedFrom(final ViewGroup viewGroup) {
		final int childCount = viewGroup.getChildCount();
		final Vector<View> children = new Vector<View>();
		for (int i = 0; i < childCount; i++) {
			final View currentChild = viewGroup.getChildAt(i);
			if (currentChild.isSelected() && (currentChild.getTag() instanceof Reminder)) {
				completeReminder((Reminder) currentChild.getTag());

				children.add(currentChild);

			}
		}

		for (final View child : children) {
			viewGroup.removeView(child);
		}

		if (reminders.size() == 0) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					noReminderLayout.setVisibility(View.VISIBLE);
					if (todoMode) {
						((TextView) findViewById(R.id.no_reminder_textview)).setText("No TODO's Yet");
					}
				}
			});
		}
	}

	/**
	 * selected is unboxed for setSelected, so passing null throws a NullPointerException.
	 */
	void setSelectedInGroup(final ViewGroup viewGroup, final Boolean selected) {
		final int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View currentChild = viewGroup.getChildAt(i);
			if (currentChild.getTag() instanceof Reminder) {
				currentChild.setSelected(selected);
				updateCheckbox(currentChild);
			}
		}
	}

	/**
	 * Marks the reminder complete through the parent first, then drops it from the shown list and
	 * cancels its notifications.
	 */
	@Override
	protected void completeReminder(final Reminder reminder) {
		super.completeReminder(reminder);
		// Vector.remove(Object) removes the first element that equals this reminder.
		reminders.remove(reminder);

		
		if(reminder.getDate().getTime() >0){
			cancelReminderNotification(Integer.parseInt((""+reminder.getDate().getTime()).substring((""+reminder.getDate().getTime()).length( )- 4)));
		}
		// The second notification uses the reminder id cast to int, which keeps the low 32 bits of
		// the long.
		cancelNotification((int)reminder.getReminderId());
	}

	
	/**
	 * Cancels a notification by id through the system notification manager; an id with no posted
	 * notification has no effect.
	 */
	public void cancelReminderNotification(int _id) {

			DebugLog.log("Trying to dismiss id: "+_id);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
	
				notificationManager.cancel(_id);

			
	}
	
	/**
	 * Same cancel, logged under a separate message for the reminder id.
	 */
	public void cancelNotification(int _id) {

		DebugLog.log("Trying to dismiss notificatoin  id: "+_id);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

			notificationManager.cancel(_id);

		
}
	/**
	 * The today group is always covered.
	 */
	public void setAllSelected(final boolean selected) {
		final ViewGroup scrollLayout = (ViewGroup) findViewById(R.id.main_scroll_LinearLayout);
		int childCount = scrollLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View currentChild = scrollLayout.getChildAt(i);
			if (currentChild.getTag() instanceof Reminder) {
				currentChild.setSelected(selected);
				updateCheckbox(currentChild);
			}
		}

		// The other four groups are covered only outside the completed view.
		if (!completedMode) {
			setSelectedInGroup((ViewGroup) findViewById(R.id.main_scroll_tomorrow_LinearLayout), selected);
			setSelectedInGroup((ViewGroup) findViewById(R.id.main_scroll_next_7_days_row), selected);
			setSelectedInGroup((ViewGroup) findViewById(R.id.main_scroll_later), selected);
			setSelectedInGroup((ViewGroup) findViewById(R.id.main_scroll_completed), selected);
		}
	}

	/**
	 * Converts dp to pixels using the current display density.
	 */
	public int dpToPx(final int dp) {
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		final Display display = getWindowManager().getDefaultDisplay();

		display.getMetrics(displayMetrics);
		// The result is rounded up. For example, 9dp at density 1.5 is 13.5, which becomes 14, and
		// 12dp at 1.5 gives exactly 18.
		final int px = (int) Math.ceil(dp * displayMetrics.density);
		return px;
	}

	/**
	 * The active tab clears all three flags and rebuilds from the list already loaded, without
	 * reading the store.
	 */
	public void onActiveButtonClick(final View view) {

		completedMode = false;
		magicMode = false;
		todoMode = false;
		rebuildList();
	}

	public void onCancelClick(final View view) {
		switchFragment(titleFragment);
	}

	/**
	 * magicMode is set only while magic is active; otherwise it keeps its previous value.
	 */
	public void onCompletedButtonClick(final View view) {
		if (isMagicActive) {
			magicMode = true;
		}

		completedMode = true;
		rebuildList();
	}

	/**
	 * isMagicActive is read from the settings here, so the list opens on the MAGIC tab whenever
	 * magic is on.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminders_log);

		// With magic active, the screen opens on the magic completed view.
		isMagicActive = reminderStore.isMagicActive();
		if (isMagicActive) {
			magicMode = true;
			completedMode = true;
		}

		// The custom action bar is set up and then hidden; its date label is still filled in
		// below.
		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.activity_reminders_list_title);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.hide();

		((TextView) actionBar.getCustomView().findViewById(R.id.title_date_timeview)).setText(formatDayLabel(System.currentTimeMillis(), false));

		noReminderLayout = (LinearLayout) findViewById(R.id.no_reminder_layout);
		noMagicReminderLayout = (LinearLayout) findViewById(R.id.no_magic_reminder_layout);

		findViewById(R.id.try_magic).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tryMagic();
			}
		});
		
		// Any "co.telvanor.refreshList" broadcast reloads the list while the activity exists. This
		// registration is paired with unregisterReceiver in onDestroy.
		registerReceiver(refreshReceiver, new IntentFilter("co.telvanor.refreshList"));
		titleFragment = new MainTitleFragment();
		final int todoCount = reminderStore.countActiveTodos();
		final Bundle data = new Bundle();
		data.putInt("todocount", todoCount);
		titleFragment.setArguments(data);

		// Without extras, fromStatusBar keeps its default of false.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			fromStatusBar = bundle.getBoolean("fromStatusBar");
		}
		if (fromStatusBar) {
			final Map<String, String> params = new HashMap<String, String>();
			// The time is logged as whole minutes since the epoch. For example, 1,700,000,000,000
			// ms divided by 60000 gives "28333333 min".
			params.put("time", String.valueOf((new Date()).getTime() / 60000) + " min");
			AnalyticsHandler.getInstance().logEvent("open_reminder_list_from_status_bar", null, params);
		}
		// Created once and reused by every switch to selection mode.
		deleteFragment = new DeleteFragment();

		// The settings button opens the settings screen and leaves this one in the back stack.
		settingsButton = (ImageView) findViewById(R.id.settings_button);
		settingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent settingsIntent = SettingsActivity.createIntent(getApplicationContext());
				RemindersLogActivity.this.startActivity(settingsIntent);
			}
		});

		// Shows the title header first. Its switchFragment call also sets mainMode and refreshes
		// checkboxes on the groups, which are still empty.
		switchFragment(titleFragment);
	}

	/**
	 * Created with the activity instance, so it already exists when onCreate registers it.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			reloadReminders();
		}
	};

	/**
	 * Inflates the context menu from its resource when one is requested for a view.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_reminders_log_context, menu);
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return false;
	}

	/**
	 * In the magic view, deletion first asks for confirmation; elsewhere it deletes the selected
	 * rows at once.
	 */
	public void onDeleteClick(final View view) {

		if (magicMode) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.magic_delete_haeder);
			builder.setMessage(R.string.magic_delete_body).setPositiveButton(R.string.magic_delete_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteSelectedReminders();

				}
			}).setNegativeButton(R.string.magic_delete_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling only resets deleteMode; the selection and the delete header stay.
					setDeleteMode(false);
				}

			});
			builder.create();
			builder.show();

		} else {
			deleteSelectedReminders();
		}

	}

	/**
	 * Closing selection mode returns to the title header, which clears every selection.
	 */
	public void onDeleteModeCloseClick(final View view) {
		switchFragment(titleFragment);
	}

	/**
	 * Unregisters the receiver that onCreate registered, so broadcasts stop reaching this
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshReceiver);
	}

	/**
	 * Enters selection mode with nothing selected.
	 */
	public void onMainDeleteClick(final View view) {
		switchFragment(deleteFragment);
	}

	/**
	 * The settings item is consumed here; every other item goes to the parent.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Acts only while the title header is visible and the clicked view is tagged with a reminder.
	 */
	public void onReminderClick(final View view) {
		
		
		if (titleFragment.isVisible() && view.getTag() instanceof Reminder) {
			final Reminder reminder = (Reminder) view.getTag();
			DebugLog.log("KAI onReminderClick reminder.isSharedAccepted(): "+reminder.isSharedAccepted());
			DebugLog.log("KAI onReminderClick reminder.isShared(): "+reminder.isShared());
			Intent intent;

			// Here the share path requires the reminder to be shared and not accepted, whereas the
			// row click listener checks only acceptance.
			if (reminder.isShared() && !reminder.isSharedAccepted()) {
				intent = ReminderBaseActivity.getShareIntent(getApplicationContext(), reminder.getFreeText(), reminder.getImageUrl(), reminder.getVoiceUrl(), true, reminder.getPhoneNumber(),
																								"" + reminder.getDate().getTime(), "" + reminder.getOriginalCreationDate().getTime(), "", "" + reminder.getType(), false, reminder.getReminderId(), false, true);
			} else {

				intent = ReminderBaseActivity.getViewIntent(this, reminder);
			}
			// An intent without a target component is not started; an error dialog is shown
			// instead.
			if (intent.getComponent() != null) {
				startActivity(intent);
			} else {
				final AlertDialog dlg = new AlertDialog.Builder(this).setTitle("ERROR").setMessage("This Reminder is not supported on the old UI").create();
				dlg.show();
			}

		}
	}

	/**
	 * The list is reloaded each time the screen comes back, so changes made on other screens show
	 * up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		reloadReminders();
	}

	/**
	 * Selects rows as setAllSelected covers them; rows of the completed view's tomorrow and
	 * next-days groups are not included.
	 */
	public void onSelectAllClick(final View view) {
		setAllSelected(true);
	}

	public void onToDoButtonClick(final View view) {

		completedMode = false;
		magicMode = false;
		todoMode = true;
		rebuildList();
	}

	
	/**
	 * Magic admins get a message and stay on this screen; all other users go to the magic
	 * selection screen, and this one is finished.
	 */
	public void tryMagic() {

		if (reminderStore.isMagicAdmin()) {

			String toast_msg = getString(R.string.admin_canot_create_message);
			final Toast toast = Toast.makeText(getBaseContext(), toast_msg, Toast.LENGTH_SHORT);
		
			toast.show();

			// The toast is shown again at start, on each one-second tick and at the end, so it
			// stays up for about five seconds instead of the short duration.
			new CountDownTimer(5000, 1000) {
				
				public void onTick(long millisUntilFinished) {
					toast.show();
				}

				public void onFinish() {
					toast.show();
				}

			}.start();
		} else {
			// finish removes this screen, so going back does not return to it.
			startActivity(new Intent(RemindersLogActivity.this, ReminderMagicSelectionActivity.class));
			finish();
		}
	}

	/**
	 * Sets every row's checkbox to match mainMode; outside the completed view it covers all five
	 * groups.
	 */
	protected void updateSelectionState() {

		final ViewGroup scrollLayout = (ViewGroup) findViewById(R.id.main_scroll_LinearLayout);
		final int mainCount = scrollLayout.getChildCount();
		for (int i = 0; i < mainCount; i++) {
			updateCheckbox(scrollLayout.getChildAt(i));
		}

		// Outside the completed view, the checkboxes of the four groups besides today are
		// refreshed.
		if (!completedMode) {
			final ViewGroup scrollTomarrowLayout = (ViewGroup) findViewById(R.id.main_scroll_tomorrow_LinearLayout);
			final int tomrrowCount = scrollTomarrowLayout.getChildCount();
			for (int i = 0; i < tomrrowCount; i++) {
				updateCheckbox(scrollTomarrowLayout.getChildAt(i));
			}

			final ViewGroup scrollNext7Days = (ViewGroup) findViewById(R.id.main_scroll_next_7_days_row);
			final int next7DaysCount = scrollNext7Days.getChildCount();
			for (int i = 0; i < next7DaysCount; i++) {
				updateCheckbox(scrollNext7Days.getChildAt(i));
			}

			final ViewGroup scrollLater = (ViewGroup) findViewById(R.id.main_scroll_later);
			final int laterCount = scrollLater.getChildCount();
			for (int i = 0; i < laterCount; i++) {
				updateCheckbox(scrollLater.getChildAt(i));
			}

			final ViewGroup scrollCompleted = (ViewGroup) findViewById(R.id.main_scroll_completed);
			final int completedCount = scrollCompleted.getChildCount();
			for (int i = 0; i < completedCount; i++) {
				updateCheckbox(scrollCompleted.getChildAt(i));
			}

		}

		// In the completed view, only the tomorrow and next-days groups are refreshed besides
		// today, since the magic completed view places its DONE and CANCELED rows there.
		if (completedMode) {

			final ViewGroup scrollTomarrowLayout = (ViewGroup) findViewById(R.id.main_scroll_tomorrow_LinearLayout);
			final int tomrrowCount = scrollTomarrowLayout.getChildCount();
			for (int i = 0; i < tomrrowCount; i++) {
				updateCheckbox(scrollTomarrowLayout.getChildAt(i));
			}

			final ViewGroup scrollNext7Days = (ViewGroup) findViewById(R.id.main_scroll_next_7_days_row);
			final int next7DaysCount = scrollNext7Days.getChildCount();
			for (int i = 0; i < next7DaysCount; i++) {
				updateCheckbox(scrollNext7Days.getChildAt(i));
			}

		}
	}

}
