/*
 * Writes queued records to the database in batches on one background thread. enqueue adds to an
 * unbounded queue. run, scheduled every 1000 ms from the constructor, drains up to 1000 records,
 * tags each with the current analytics session id, groups the sendable ones by type, and writes
 * each group with that type's statement inside one transaction. When the queue is empty, the core
 * is not running and the flusher is inactive, run cancels its own schedule, and setActive starts
 * it again. The flushTask and active fields are guarded by this object's lock, so cancelling and
 * restarting do not race.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/* package */final class EventFlusher implements Runnable {

	/**
	 * The queue has no capacity bound, so offer does not block the caller.
	 */
	private LinkedBlockingQueue<Persistable> queue;
	private ScheduledExecutorService scheduler;
	private Future<Runnable> flushTask;

	private boolean active;

	/* package */EventFlusher() {
		queue = new LinkedBlockingQueue<Persistable>();
		// A single thread means run never overlaps itself, so drains and transactions happen one
		// at a time.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		setFlushTask(null);
		startScheduler();
	}

	private void startScheduler() {

		try {
			// A task is scheduled only when none is held, so repeated starts do not stack several
			// periodic runs.
			if (getFlushTask() == null) {
				setFlushTask((Future<Runnable>) scheduler
						.scheduleAtFixedRate(this, 0, 1000,
								TimeUnit.MILLISECONDS));
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/* package */synchronized Future<Runnable> getFlushTask() {
		return flushTask;
	}

	/* package */void enqueue(final Persistable event) {
		try {
			if (queue != null) {
				// A null event makes offer throw, which is caught and logged below.
				queue.offer(event);

			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/* package */synchronized void setFlushTask(Future<Runnable> flushTask) {
		this.flushTask = flushTask;
	}

	/* package */synchronized void setActive(boolean active) {
		// Restarts only on an inactive-to-active change, because run() cancels itself once the
		// queue is empty, the core is not running and this flusher is inactive. Both sides hold
		// this lock, so a task that setActive(true) kept is never cleared afterwards.
		if (active && !this.active) {
			startScheduler();
		}
		this.active = active;
	}

	@Override
	public void run() {
		// Every throwable is caught because the scheduler stops running a periodic task once one
		// of its runs throws.
		try {

			// Thread.interrupted also clears the flag, so each check consumes a pending interrupt.
			if (!Thread.interrupted()) {
				if (queue.isEmpty()) {

					if (!NormeZoCore.getInstance().isRunning()) {
						synchronized (this) {
							if (getFlushTask() != null && !active) {
								getFlushTask().cancel(false);
								setFlushTask(null);
							}
						}
					}

				} else {

					// Without a session id nothing is drained, so records wait in the queue for a
					// later run.
					if (!TextUtils.isEmpty(NormeZoCore
							.getInstance().getAnalyticsSessionId())) {

						final List<Persistable> events = new ArrayList<Persistable>(
								0);
						// At most 1000 records are taken per run; any remainder is picked up on
						// later runs one second apart.
						queue.drainTo(events, 1000);
						if (events != null && !events.isEmpty()
								&& !Thread.interrupted()) {
							// group the drained events by their type
							final Map<Byte, List<Persistable>> toSend = new HashMap<Byte, List<Persistable>>();

							for (Persistable event : events) {
								event.setKey(NormeZoCore.getInstance()
										.getAnalyticsSessionId());
								// Only records whose canSend is true are committed and grouped;
								// the others have already left the queue with this drain.
								if (event.canSend()) {
									if (!toSend.containsKey(event.getType())) {
										toSend.put(
												event.getType(),
												new ArrayList<Persistable>());
									}
									event.onCommitted();
									toSend.get(event.getType()).add(event);
								}
							}
							if (!Thread.interrupted() && !toSend.isEmpty()) {
								final long timestamp = IoUtils.now();
								DbHelper.getInstance().getDatabase().beginTransaction();

								try {
									final byte[] types = new byte[toSend.size()];
									int counter = 0;
									for (final Byte key : toSend.keySet()) {
										types[counter++] = key;
									}
									// Sorting fixes the write order by ascending type, so type 1
									// is written before type 5 whatever the HashMap order.
									Arrays.sort(types);
									for (final byte type : types) {
										SQLiteStatement statement = null;
										try {
											// Each known type maps to its own compiled statement;
											// an unknown type is reported and its group is
											// skipped.
											switch (type) {
											case 1:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.INSERT_LIFECYCLE);
												break;
											case 2:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.INSERT_EXCEPTION);
												break;
											case 3:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.MESSAGE_STATEMENT);
												break;
											case 4:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.UPDATE_STATEMENT);
												break;
											case 5:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.CUSTOM_EVENT_STATEMENT);
												break;
											case 7:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.REGISTRATION_IDS_STATEMENT);
												break;
											case 8:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.PRODUCT_IMPRESSION_STATEMENT);
												break;
											case 9:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.PRODUCT_INTEREST_STATEMENT);
												break;
											case 10:
												statement = DbHelper.getInstance()
														.getDatabase()
														.compileStatement(
																Queries.INSERT_PURCHASE);
												break;
											default:
												statement = null;
												Logger.reportError(
														String.valueOf(type),
														new Throwable());
											}
											if (statement != null) {
												for (final Persistable event : toSend
														.get(type)) {
													// A record whose binding fails is skipped without
													// executing; ephemeral records are written as an
													// update and the rest as an insert.
													if (event.bindStatement(statement)) {
														if (event.isEphemeral()) {

															DbHelper.getInstance()
																	.executeUpdate(statement,
																			1);

														} else {
															DbHelper.getInstance()
																	.executeInsert(statement);
														}
														// Bindings are cleared only after a successful bind
														// and execute, ready for the next record of the same
														// group.
														statement
																.clearBindings();
													}
												}
											}
										} catch (Throwable t) {
											// A failure is contained to its own type: its
											// statement is still closed, the remaining types still
											// run, and the transaction is still marked successful.
											Logger.reportError(String.valueOf(type), t);
										} finally {
											DbHelper.getInstance().closeStatement(statement);
										}
									}
									DbHelper.getInstance().getDatabase().setTransactionSuccessful();
								} finally {
									DbHelper.getInstance().getDatabase().endTransaction();
									// The duration is logged whether or not the transaction
									// committed.
									if (Logger.isDebugEnabled()) {
										Logger.logDuration(
												new StringBuilder(getClass()
														.getName())
														.append('[')
														.append(events.size())
														.append(']').toString(),
												timestamp);
									}
								}

							}
						}
					}
				}
			}
		} catch (Throwable t) {
			Logger.logException(t);
		}
	}
}
