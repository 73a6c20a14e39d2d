/*
 * Models a custom event record of type 5 together with its database access. The instance side
 * binds its fields into the statement that the flusher compiles for that type. The static helpers
 * count matching rows against query filters, mark saved rows by token, and read a page of rows
 * back into records. Each helper catches its own failures, logs them and returns a fallback value
 * instead of throwing.
 */
package com.normezo.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.normezo.sdk.NormeZoCustomEvent.NormeZoCustomEventResult;

final class CustomEventRecord extends StoredRecord {

	private String label;

	private NormeZoCustomEventResult result;

	CustomEventRecord(final ClassKey source,
			final long createdAt, String label) {
		// With no result given, the default custom event result is used.
		this(source, createdAt, label, NormeZoCustomEventResult
				.defaultCustomEventResult());
	}

	CustomEventRecord(final ClassKey source,
			final long createdAt, final String label,
			final NormeZoCustomEventResult result) {
		// The key is null here, and bindStatement binds the key with bindString, so a key must be
		// set first or binding returns false.
		super(null, source, createdAt, (byte) -1);
		this.label = label;
		this.result = result;
	}

	CustomEventRecord(String key, final ClassKey source,
			final long createdAt, String token, final String label,
			final NormeZoCustomEventResult result) {
		super(key, source, createdAt, (byte) -1, token);
		this.label = label;
		this.result = result;
	}

	static boolean hasMatching(final String className, final QueryParams params) {
		Cursor cursor = null;

		try {
			// The filter operators are formatted into the SQL text, while the values are bound as
			// arguments in this order: class name, result filter argument, then the time value.
			final String sql = String
					.format(Queries.COUNT_CUSTOM_EVENTS_FORMAT,
							DbHelper.toSqlFragment(params.getResultFilter().getOperator()),
							DbHelper.toSqlFragment(params.getTimeFilter().getOperator()));
			cursor = DbHelper.getInstance()
					.getDatabase()
					.rawQuery(
							sql,
							new String[] { className,
									DbHelper.toQueryArgument(params.getResultFilter()),
									String.valueOf(params.getTimeFilter().getValue()) });
			// The first column holds the count, which is tested against the count filter; no row
			// or any failure yields false.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				return params.getCountFilter().matches(DbHelper.getLong(cursor, 0));
			}
		} catch (Throwable t) {
			Logger.logException(t);
		} finally {
			DbHelper.closeCursor(cursor);
		}
		return false;
	}

	static boolean saveAll(final CustomEventRecord[] records) {

		boolean rv = true;

		final long timestamp = IoUtils.now();
		SQLiteStatement stmt = null;
		// A null or empty array returns true without opening a transaction or logging a duration.
		if (records != null && records.length != 0) {
			try {
				DbHelper.getInstance()
						.getDatabase().beginTransaction();

				// All updates share one transaction; if any of them throws,
				// setTransactionSuccessful is skipped, endTransaction rolls every update back, and
				// the method returns false.
				try {
					stmt = DbHelper.getInstance()
							.getDatabase().compileStatement(Queries.UPDATE_CUSTOM_EVENT_BY_TOKEN);
					for (CustomEventRecord record : records) {
						stmt.bindString(1, record.token);
						DbHelper.getInstance().executeUpdate(stmt, 1);
						// Clearing the bindings lets the one compiled statement be reused for the
						// next token.
						stmt.clearBindings();
					}
					DbHelper.getInstance()
							.getDatabase().setTransactionSuccessful();
				} finally {
					DbHelper.getInstance()
							.getDatabase().endTransaction();
				}

			} catch (Throwable t) {
				Logger.logException(t);

				rv = false;
			} finally {
				DbHelper.getInstance().closeStatement(stmt);
			}
		} else {
			DbHelper.getInstance().closeStatement(null);
			return rv;
		}
		if (Logger.isDebugEnabled()) {
			Logger.logDuration("[d]-"
					+ CustomEventRecord.class.getName(),
					timestamp);
		}

		return rv;
	}

	static CustomEventRecord[] loadBatch(
			final String className, final Integer offset,
			final Integer limit) {

		Cursor cursor = null;
		try {
			cursor = DbHelper.getInstance()
					.getDatabase().rawQuery(Queries.SELECT_CUSTOM_EVENTS,
							new String[] { className, offset.toString(),
									limit.toString() });
			// No rows yields an empty array, while a failure yields null; a null offset or limit
			// counts as a failure.
			if (cursor == null || cursor.getCount() <= 0) {
				return new CustomEventRecord[] {};
			}

			cursor.moveToFirst();
			final CustomEventRecord[] result = new CustomEventRecord[cursor
					.getCount()];

			for (int i = 0; !cursor.isAfterLast(); ++i) {

				// Columns are read by position: 5 is the key, 3 the class name, 1 the creation
				// time, 4 the token, 2 the label and 0 the result id.
				result[i] = new CustomEventRecord(DbHelper.getString(
						cursor, 5), new ClassKey(DbHelper.getString(cursor, 3)),
						DbHelper.getLong(cursor, 1), DbHelper.getString(cursor,
								4), DbHelper.getString(cursor, 2),
						NormeZoCustomEventResult.getById(DbHelper
								.getInt(cursor, 0)));
				cursor.moveToNext();
			}

			return result;
		} catch (Throwable t) {
			Logger.reportError(className, t);
		} finally {
			DbHelper.closeCursor(cursor);
		}
		return null;
	}

	@Override
	public boolean bindStatement(SQLiteStatement pstmt) {

		try {
			// The parameter order must match the type-5 statement: key, result id, label or SQL
			// NULL, creation time, class name, token. A binding failure returns false, so the
			// caller skips this record.
			pstmt.bindString(1, this.key);
			pstmt.bindLong(2, this.getResult().getId());
			if (this.getLabel() == null) {
				pstmt.bindNull(3);
			} else {
				pstmt.bindString(3, this.getLabel());
			}
			pstmt.bindLong(4, this.createdAt);
			pstmt.bindString(5, this.source.getName());
			pstmt.bindString(6, this.token);
			return true;
		} catch (Throwable t) {
			Logger.logException(t);
			return false;
		}

	}

	@Override
	public byte getType() {

		// Type 5 is the case under which the flusher compiles the custom event statement for these
		// records.
		return 5;
	}

	/**
	 * @return the label
	 */
	String getLabel() {
		return label;
	}

	/**
	 * @return the result
	 */
	NormeZoCustomEventResult getResult() {
		return result;
	}

}
