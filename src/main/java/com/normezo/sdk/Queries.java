/*
 * Gathers the SQL the SDK runs: table definitions, one insert per stored record type, and the
 * reads, counts, updates and deletes used by uploads, rule steps and the rules cache. The
 * placeholder order in each insert must match the binding order of the record that fills it.
 * Numbered placeholders such as ?1 pin each argument to a position in the argument array.
 */
package com.normezo.sdk;

/**
 * The SDK's schema and SQL. The statements of a record type bind in the order its
 * bindStatement() binds (see {@link EventFlusher} for the type numbers).
 */
final class Queries {

    private Queries() {
    }

    static final String[] CREATE_TABLES = {
            // QueuedEvent reads this single row by position: 0 id, 1 c, 2 d, 3 b, 4 a
            "CREATE TABLE TR9 (_id INTEGER PRIMARY KEY AUTOINCREMENT, c INTEGER, d INTEGER, b TEXT, a INTEGER, i INTEGER)",
            "CREATE TABLE lifecycle (session TEXT, class TEXT, screen_type INTEGER, kind INTEGER, orientation INTEGER,"
                    + " start INTEGER, duration INTEGER, created INTEGER, token TEXT, sent INTEGER DEFAULT 0)",
            "CREATE TABLE exceptions (tag INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, trace TEXT, class TEXT,"
                    + " session TEXT, timestamp INTEGER)",
            "CREATE TABLE custom_events (session TEXT, result INTEGER, label TEXT, created INTEGER, source TEXT,"
                    + " token TEXT, sent INTEGER DEFAULT 0)",
            "CREATE TABLE purchases (product_id TEXT, payload TEXT, order_id TEXT, purchase_time INTEGER, state INTEGER,"
                    + " session TEXT, created INTEGER, token TEXT)",
            "CREATE TABLE event_results (type INTEGER, result INTEGER, sub_result INTEGER, time INTEGER,"
                    + " timestamp INTEGER, session TEXT)",
            "CREATE TABLE rules_cache (slot INTEGER PRIMARY KEY, data TEXT, locale TEXT)"
    };

    /** Type 1: a screen registered (kind 8) or unregistered (kind 9), see {@link LifecycleEvent}. */
    static final String INSERT_LIFECYCLE = "INSERT INTO lifecycle (session, class, screen_type, kind, orientation,"
            + " start, duration, created, token) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /** Type 2: an error report, see {@link ExceptionRecord}. */
    static final String INSERT_EXCEPTION = "INSERT INTO exceptions (session, message, trace, class, timestamp)"
            + " VALUES (?, ?, ?, ?, ?)";

    /** Types 3, 4, 7, 8 and 9: no record of these types exists, so the flusher reports them as unknown. */
    static final String MESSAGE_STATEMENT = null;
    static final String UPDATE_STATEMENT = null;
    static final String REGISTRATION_IDS_STATEMENT = null;
    static final String PRODUCT_IMPRESSION_STATEMENT = null;
    static final String PRODUCT_INTEREST_STATEMENT = null;

    /** Type 5: a custom event, see {@link CustomEventRecord}. */
    static final String CUSTOM_EVENT_STATEMENT = "INSERT INTO custom_events (session, result, label, created, source, token)"
            + " VALUES (?, ?, ?, ?, ?, ?)";

    /** Type 10: an in-app purchase, see {@link PurchaseRecord}. */
    static final String INSERT_PURCHASE = "INSERT INTO purchases (product_id, payload, order_id, purchase_time, state,"
            + " session, created, token) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /** Appended to "UPDATE <table>" of a table with token and sent columns. */
    static final String UPDATE_BY_TOKEN_SUFFIX = " SET sent = 1 WHERE token = ?1";

    /**
     * Removes a purchase by token; PurchaseRecord.saveAll compiles it once and rebinds it for each
     * record.
     */
    static final String DELETE_EVENT = "DELETE FROM purchases WHERE token = ?";

    /**
     * There is no ORDER BY, so paging with LIMIT ?2 OFFSET ?3 walks whatever order SQLite scans
     * the table in.
     */
    static final String SELECT_EVENTS = "SELECT product_id, payload, order_id, purchase_time, state, created, token, session"
            + " FROM purchases WHERE session = ?1 LIMIT ?2 OFFSET ?3";

    /** Formatted with the result and the time operator; args: source class, result, time. */
    static final String COUNT_CUSTOM_EVENTS_FORMAT = "SELECT COUNT(*) FROM custom_events WHERE source = ? AND result %s ?"
            + " AND created %s ?";

    /**
     * Expands to UPDATE custom_events SET sent = 1 WHERE token = ?1; unsent rows are those still
     * at the column's default of 0.
     */
    static final String UPDATE_CUSTOM_EVENT_BY_TOKEN = "UPDATE custom_events" + UPDATE_BY_TOKEN_SUFFIX;

    /**
     * Here ?2 is the offset and ?3 the limit, the reverse of SELECT_EVENTS, so arguments go in the
     * order source, offset, limit. Pages follow creation time.
     */
    static final String SELECT_CUSTOM_EVENTS = "SELECT result, created, label, source, token, session FROM custom_events"
            + " WHERE source = ?1 AND sent = 0 ORDER BY created LIMIT ?3 OFFSET ?2";

    /**
     * Exceptions are keyed by their autoincrement tag, so this removes one row or none.
     */
    static final String DELETE_EXCEPTION = "DELETE FROM exceptions WHERE tag = ?";

    /**
     * An alias of DELETE_EXCEPTION; both names run the same SQL.
     */
    static final String DELETE_EXCEPTION_BY_TAG = DELETE_EXCEPTION;

    /**
     * Looks up the tag of an error with the same message in the same session; the next query also
     * requires the same class.
     */
    static final String FIND_EXCEPTION = "SELECT tag FROM exceptions WHERE message = ? AND session = ?";

    static final String FIND_EXCEPTION_WITH_CLASS = "SELECT tag FROM exceptions WHERE message = ? AND class = ? AND session = ?";

    /**
     * Same paging shape as SELECT_EVENTS: ?1 is the session, ?2 the limit and ?3 the offset.
     */
    static final String SELECT_EXCEPTIONS = "SELECT tag, message, trace, class, session, timestamp FROM exceptions"
            + " WHERE session = ?1 LIMIT ?2 OFFSET ?3";

    /** Event results, see {@link EventRecord}. */
    static final String INSERT_EVENT_RESULT = "INSERT INTO event_results (type, result, sub_result, time, timestamp, session)"
            + " VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * The unfiltered base that SELECT_LAST_EVENT_RESULT extends; its column order matches
     * INSERT_EVENT_RESULT.
     */
    static final String SELECT_EVENT_RESULTS = "SELECT type, result, sub_result, time, timestamp, session FROM event_results";

    static final String COUNT_EVENT_RESULTS_OF_TYPE = "SELECT COUNT(*) FROM event_results WHERE type = ?";

    /**
     * Counts results of every type at or after the given timestamp; the boundary itself is
     * included.
     */
    static final String COUNT_EVENT_RESULTS_SINCE = "SELECT COUNT(*) FROM event_results WHERE timestamp >= ?";

    /**
     * Returns the newest result of one type. rowid DESC breaks ties between equal timestamps in
     * favour of the row inserted last.
     */
    static final String SELECT_LAST_EVENT_RESULT = SELECT_EVENT_RESULTS + " WHERE type = ? ORDER BY timestamp DESC, rowid DESC LIMIT 1";

    /** Screen visits (registrations) and purchases, counted by rule steps such as {@link PageVisitsStep}. */
    static final String COUNT_VISITS = "SELECT COUNT(*) FROM lifecycle WHERE kind = 8";

    /**
     * Kind 8 rows are registrations, so a screen registered three times across sessions gives 3
     * here.
     */
    static final String COUNT_VISITS_OF = COUNT_VISITS + " AND class = ?";

    /**
     * Rows with a NULL class are never counted, because class <> ? is not true for NULL.
     */
    static final String COUNT_VISITS_NOT_OF = COUNT_VISITS + " AND class <> ?";

    /**
     * Purchases have no sent column, so a row leaves this count only when it is deleted.
     */
    static final String COUNT_PURCHASES = "SELECT COUNT(*) FROM purchases";

    /** The upload, see {@link SendTask}: sessions with records to send, their screens, the sources of custom events. */
    static final String SELECT_UNSENT_SESSIONS = "SELECT session FROM lifecycle WHERE sent = 0"
            + " UNION SELECT session FROM exceptions UNION SELECT session FROM purchases";

    static final String SELECT_UNSENT_LIFECYCLE = "SELECT class, screen_type, kind, orientation, start, duration, created,"
            + " token FROM lifecycle WHERE session = ? AND sent = 0";

    /**
     * DISTINCT yields each source class with unsent custom events once, ready for paging through
     * SELECT_CUSTOM_EVENTS per source.
     */
    static final String SELECT_CUSTOM_EVENT_SOURCES = "SELECT DISTINCT source FROM custom_events WHERE sent = 0";

    /** Cached server data, see {@link RulesCache}. */
    static final String SELECT_CACHE = "SELECT data, locale FROM rules_cache WHERE slot = ?";

    /**
     * slot is the primary key, so storing into an occupied slot replaces its data and locale
     * instead of adding a row.
     */
    static final String STORE_CACHE = "INSERT OR REPLACE INTO rules_cache (slot, data, locale) VALUES (?, ?, ?)";

    static final String DELETE_CACHE = "DELETE FROM rules_cache WHERE slot = ?";
}
