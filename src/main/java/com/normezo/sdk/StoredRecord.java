/*
 * Holds the fields shared by queued database records: session key, source class, creation time,
 * type, and a token that identifies the row. It also provides the batch update that matches rows
 * by token. The defaults make a record always sendable, never ephemeral, and silent on commit.
 */
package com.normezo.sdk;

import android.database.sqlite.SQLiteStatement;

import java.util.Random;

/**
 * Base for queued records. Subclasses bind their own columns and choose a type.
 */
abstract class StoredRecord implements Persistable {

	protected byte type;

	protected long createdAt;

	protected String key;

	protected String token;

	protected ClassKey source;

	/**
	 * A single generator shared by every record.
	 */
	private static Random random = new Random();

	protected StoredRecord(final String key,
			final ClassKey source, final long createdAt,
			final byte type) {
		this(key, source, createdAt, type, null);
	}

	protected StoredRecord(final String key,
			final ClassKey source, final long createdAt,
			final byte type, final String token) {
		this(key, source, createdAt, type, token, true);
	}

	/**
	 * An explicit token, or useToken false, keeps the given token, which may be null. Otherwise a
	 * new token is generated.
	 */
	protected StoredRecord(final String key,
			final ClassKey source, final long createdAt,
			final byte type, final String token,
			final boolean useToken) {
		super();
		this.key = key;
		this.source = source;
		this.createdAt = createdAt;

		this.type = type;
		// A null token with useToken true is generated; a null token with useToken false stays
		// null.
		if (token != null || !useToken) {
			this.token = token;
		} else {
			generateToken();
		}
	}

	void setType(byte type) {

		this.type = type;
	}

	@Override
	public void setKey(String key) {

		this.key = key;
	}

	void setToken(String token) {

		this.token = token;
	}

	@Override
	public boolean canSend() {
		return true;
	}

	@Override
	public void onCommitted() {

	}

	@Override
	public boolean isEphemeral() {
		return false;
	}

	/**
	 * Concatenates created time, a random long and the type. For example, 1000, -5 and 5 give
	 * "1000-55".
	 */
	protected void generateToken() {
		// The byte type is cast to int so it prints as a number. A negative random value adds its
		// minus sign inside the token.
		token = "" + this.createdAt + random.nextLong()
				+ (int) this.type;
	}

	/**
	 * Updates every token in one transaction, so any error rolls back all of them. Null or empty
	 * input returns at once.
	 */
	static void updateTokens(final StoredRecord[] records,
			final String table) {

		SQLiteStatement stmt = null;
		if (records == null || records.length == 0) {
			DbHelper.getInstance().closeStatement(null);
			return;
		}

		try {
			DbHelper.getInstance()
					.getDatabase().beginTransaction();

			try {
				// The table name is concatenated into the SQL, not bound, so it must be an
				// internal constant.
				stmt = DbHelper
						.getInstance()
						.getDatabase()
						.compileStatement(
								new StringBuilder("UPDATE ").append(table)
										.append(Queries.UPDATE_BY_TOKEN_SUFFIX).toString());
				// One compiled statement serves every record, with the bindings cleared between
				// rows.
				for (StoredRecord record : records) {
					stmt.bindString(1, record.token);
					DbHelper.getInstance().executeUpdate(stmt, 1);
					stmt.clearBindings();
				}
				DbHelper.getInstance()
						.getDatabase().setTransactionSuccessful();
			} finally {
				DbHelper.getInstance()
						.getDatabase().endTransaction();
			}

		} catch (Throwable t) {
			// Errors are logged and not rethrown, so a caller cannot tell the update failed. The
			// rows stay unmarked and are sent again later.
			Logger.logException(t);
		} finally {
			DbHelper.getInstance().closeStatement(stmt);
		}
	}
}
