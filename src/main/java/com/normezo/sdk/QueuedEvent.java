/*
 * Keeps table TR9 as a single row that holds the latest pending payload with a running sequence
 * number, plus sent and clock columns. loadLatest reads that row, and insert, markSent and
 * peekNextSequence build on it. Writes insert a row when none exists and otherwise update the
 * table in place. Every method logs and swallows its own exceptions.
 */
package com.normezo.sdk;

import android.content.ContentValues;
import android.database.Cursor;

final class QueuedEvent {

	private static long nextSequence(final QueuedEvent last) {

		// The sequence continues from the stored row, so a stored 7 gives 8; with no row it starts
		// at 1.
		return (last != null && last.isFound()) ? last.getSequence() + 1
				: 1;
	}

	private long rowId = 0;

	private String data = null;

	private long sequence = 0;

	private long timestamp = 0;

	private boolean found = false;

	private long sentAt = 0;

	public QueuedEvent() {
	}

	static void insert(final PendingEvent pending) {

		try {
			final QueuedEvent last = loadLatest();

			final long nextSequence = nextSequence(last);

			final ContentValues cv = new ContentValues();

			// An existing row keeps its d and a columns and only gets the new payload and
			// sequence; a first row starts with column a at 0.
			if (last != null && last.isFound()) {
				// update sequence
				cv.put("c", nextSequence);
				cv.put("b", pending.getPayload());

				DbHelper.getInstance()
						.update("TR9", cv, null, null, 1);

			} else {

				cv.put("a", 0);
				cv.put("c", nextSequence);
				cv.put("d", pending.getTimestamp());
				cv.put("b", pending.getPayload());

				DbHelper.getInstance()
						.insert("TR9", cv);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	static void markSent(final PendingEvent record) {

		try {
			final QueuedEvent last = QueuedEvent.loadLatest();
			// Only an existing row is updated; when there is none, a bare throwable is logged and
			// nothing is written.
			if (last != null && last.isFound()) {

				final ContentValues cv = new ContentValues();
				cv.put("a", record.getTimestamp());
				DbHelper.getInstance()
						.update("TR9", cv, null, null, 1);

			} else {
				Logger.logException(new Throwable());
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void setSentAt(long sentAt) {

		this.sentAt = sentAt;
	}

	static long peekNextSequence() {

		long nextSequence = 0;

		try {
			// loadLatest returns null both for an empty table and for a read failure, so this
			// yields 1 in either case.
			nextSequence = nextSequence(loadLatest());
		} catch (Exception e) {
			Logger.logException(e);
		}

		return nextSequence;
	}

	static QueuedEvent loadLatest() {
		Cursor cursor = null;
		try {

			cursor = DbHelper.getInstance()
					.getDatabase().query("TR9", null, null, null,
							null, null, "d ASC ", null);
			if (cursor != null && cursor.getCount() >= 1) {
				final QueuedEvent result = new QueuedEvent();

				cursor.moveToFirst();
				// Fields are read by column position 0 to 4, so the table's column order must
				// match these setters.
				result.setRowId(DbHelper.getLong(cursor, 0));
				result.setSequence(DbHelper.getLong(cursor, 1));
				result.setTimestamp(DbHelper.getLong(cursor, 2));
				result.setData(DbHelper.getString(cursor, 3));
				result.setSentAt(DbHelper.getLong(cursor, 4));
				result.setFound(true);

				// only a single row is expected in this table
				if (cursor.getCount() > 1) {
					Logger.reportError(String.valueOf(cursor.getCount()),
							new Throwable());
				}

				return result;
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			DbHelper.closeCursor(cursor);
		}
		return null;
	}

	static void recordClock() {

		try {
			final ContentValues cv = new ContentValues();
			// Writes the current time to column i; with no row, nothing changes.
			cv.put("i", IoUtils.now());
			DbHelper.getInstance()
					.update("TR9", cv, null, null, 1);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	long getSentAt() {

		return sentAt;
	}

	void setRowId(long rowId) {

		this.rowId = rowId;
	}

	void setData(String data) {

		this.data = data;
	}

	String getData() {
		return data;
	}

	void setFound(boolean found) {

		this.found = found;
	}

	long getRowId() {
		return rowId;
	}

	void setSequence(long sequence) {
		this.sequence = sequence;
	}

	long getSequence() {
		return sequence;
	}

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	long getTimestamp() {
		return timestamp;
	}

	boolean isFound() {
		return found;
	}

}
