/*
 * A Runnable that gathers everything waiting for upload, posts it in one request and, only on
 * success, records what went out. While each JSON list is built, side lists collect the exact
 * records placed in it, so the updates after success touch only those records. Any throwable is
 * logged and nothing is marked, so the next run sends the same data again. The context is held
 * weakly, and the task quits when the context is gone or the thread is interrupted.
 */
package com.normezo.sdk;

import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored records to the server: mode 1 after a session ends, 2 when a session starts
 * with a past day's usage waiting, 3 after each page result. One JSON POST to /report on the
 * SDK's server (see {@link Request#serverHost()}) carries, per session, the screens, errors and
 * purchases not yet sent, the custom events not yet sent, the page results and the queued rule
 * reports of the current session, in mode 1 the progress of the rules still pending, and in mode
 * 2 the past day's usage. Once the server has them, errors and purchases are deleted, screens and
 * custom events marked sent (the rules still count visits), the usage marked sent and the rule
 * reports taken off their queue.
 */
final class SendTask implements Runnable {

    /**
     * Caps each session's screens, errors and purchases, and each source's custom events, at 500
     * rows. Rows beyond that wait for a later run.
     */
    private static final int BATCH = 500;

    private final byte mode;
    private final WeakReference<Context> contextRef;

    SendTask(byte mode, WeakReference<Context> contextRef) {
        this.mode = mode;
        this.contextRef = contextRef;
    }

    @Override
    public void run() {
        RetryingHttpClient client = null;
        try {
            Context context = contextRef.get();
            // Thread.interrupted also clears the flag. The check is made here and again just
            // before the network call.
            if (context == null || Thread.interrupted()) return;
            NormeZoCore core = NormeZoCore.getInstance();
            // With a null session id no page result matches, so the results list stays empty.
            String session = core.getAnalyticsSessionId();

            List<LifecycleEvent> screens = new ArrayList<LifecycleEvent>();
            List<ExceptionRecord> errors = new ArrayList<ExceptionRecord>();
            List<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();
            JSONArray sessions = new JSONArray();
            // One entry per session key with unsent rows. Each helper call also appends the
            // records it used to the matching side list.
            for (String key : column(Queries.SELECT_UNSENT_SESSIONS)) {
                sessions.put(new JSONObject().put("session", key).put("screens", loadScreens(key, screens))
                        .put("errors", errors(key, errors)).put("purchases", purchases(key, purchases)));
            }
            List<CustomEventRecord> customEvents = new ArrayList<CustomEventRecord>();
            JSONArray custom = new JSONArray();
            for (String source : column(Queries.SELECT_CUSTOM_EVENT_SOURCES)) {
                CustomEventRecord[] batch = CustomEventRecord.loadBatch(source, 0, BATCH);
                // A null batch means the source has nothing to send.
                if (batch == null) continue;
                for (CustomEventRecord record : batch) {
                    custom.put(new JSONObject().put("session", record.key).put("label", record.getLabel())
                            .put("result", record.getResult().getId()).put("created", record.createdAt)
                            .put("source", record.source.getName()));
                }
                customEvents.addAll(Arrays.asList(batch));
            }
            JSONArray results = new JSONArray();
            // Only results of the current analytics session are sent. This task neither marks nor
            // deletes them afterwards.
            for (EventRecord record : EventRecord.getAll()) {
                if (session != null && session.equals(record.getSdkKey())) {
                    results.put(new JSONObject().put("type", record.getEventType().getId())
                            .put("result", record.getResult().getId()).put("time", record.getTimestamp()));
                }
            }
            // A snapshot taken before sending, so reports queued during the upload are not removed
            // by sent(reports) below.
            List<RuleReport> reports = RuleReport.pending();
            JSONArray rules = new JSONArray();
            for (RuleReport report : reports) rules.put(report.toJson());
            // Rule progress goes into the same JSON array but not into reports, so it is never
            // taken off the queue here.
            List<RuleReport> progress = mode == 1 ? core.getRules() : null;
            if (progress != null) {
                for (RuleReport report : progress) rules.put(report.toJson());
            }
            QueuedEvent usage = mode == 2 ? QueuedEvent.loadLatest() : null;
            // A usage entry with no data counts as nothing to send.
            if (usage != null && usage.getData() == null) usage = null;

            // When every array is empty and there is no usage, no request is made. Mode 1 with
            // rules still pending always has something to send.
            if (sessions.length() + custom.length() + results.length() + rules.length() == 0 && usage == null) return;

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("apiKey", core.getApiKey());
            params.put("authKey", core.getAuthKey());
            params.put("userId", core.getUserId());
            params.put("package", context.getPackageName());
            params.put("mode", mode);
            params.put("session", session);
            params.put("sessions", sessions);
            params.put("customEvents", custom);
            params.put("results", results);
            params.put("rules", rules);
            if (usage != null) {
                params.put("usage", new JSONObject().put("sequence", usage.getSequence()).put("day", usage.getData()));
            }
            Request request = new Request((byte) 1, Request.serverHost(), "/report") {
            };
            request.setParams(params);
            if (Thread.interrupted()) return;
            client = new RetryingHttpClient();
            Response response = client.send(request);
            // A missing or failed response leaves every record as it was, ready for the next run.
            if (response == null || !response.isSuccess()) return;

            // Screens are matched by the token read from column 7 of the lifecycle row.
            StoredRecord.updateTokens(screens.toArray(new StoredRecord[0]), "lifecycle");
            ExceptionRecord.deleteExceptions(errors.toArray(new ExceptionRecord[0]));
            PurchaseRecord.saveAll(purchases.toArray(new PurchaseRecord[0]));
            CustomEventRecord.saveAll(customEvents.toArray(new CustomEventRecord[0]));
            RuleReport.sent(reports);
            if (usage != null) QueuedEvent.markSent(core.getAnalytics());
        } catch (Throwable t) {
            Logger.logException(t);
        } finally {
            // Closes the client on every path once it exists, including early returns and
            // exceptions.
            if (client != null) client.close();
        }
    }

    /**
     * Collects column 0 of every row as a string, in query order.
     */
    private static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = DbHelper.getInstance().getDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) values.add(DbHelper.getString(cursor, 0));
        } finally {
            DbHelper.closeCursor(cursor);
        }
        return values;
    }

    private static JSONArray loadScreens(String session, List<LifecycleEvent> sent) throws JSONException {
        JSONArray rows = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = DbHelper.getInstance().getDatabase().rawQuery(Queries.SELECT_UNSENT_LIFECYCLE, new String[]{session});
            // Stops at BATCH rows; the remaining unsent screens of the session wait for the next
            // run.
            while (cursor.moveToNext() && rows.length() < BATCH) {
                rows.put(new JSONObject().put("class", DbHelper.getString(cursor, 0)).put("screenType", DbHelper.getInt(cursor, 1))
                        .put("kind", DbHelper.getInt(cursor, 2)).put("orientation", DbHelper.getInt(cursor, 3))
                        .put("start", DbHelper.getLong(cursor, 4)).put("duration", DbHelper.getLong(cursor, 5))
                        .put("created", DbHelper.getLong(cursor, 6)));
                // Only the token matters for updateTokens, so the event is built just to carry it,
                // with the class from column 0.
                LifecycleEvent row = new LifecycleEvent(new ClassKey(DbHelper.getString(cursor, 0)), (byte) 0, 0);
                row.setToken(DbHelper.getString(cursor, 7));
                sent.add(row);
            }
        } finally {
            DbHelper.closeCursor(cursor);
        }
        return rows;
    }

    private static JSONArray errors(String session, List<ExceptionRecord> sent) throws JSONException {
        JSONArray rows = new JSONArray();
        ExceptionRecord[] records = ExceptionRecord.loadBySession(session, BATCH, 0);
        // No records adds nothing to the side list and gives an empty array.
        if (records == null) return rows;
        for (ExceptionRecord record : records) {
            rows.put(new JSONObject().put("message", record.getMessage()).put("trace", record.getTraceText())
                    .put("timestamp", record.getTimestamp()));
        }
        sent.addAll(Arrays.asList(records));
        return rows;
    }

    private static JSONArray purchases(String session, List<PurchaseRecord> sent) throws JSONException {
        JSONArray rows = new JSONArray();
        PurchaseRecord[] records = PurchaseRecord.loadEvents(session, BATCH, 0);
        if (records == null) return rows;
        for (PurchaseRecord record : records) {
            // The record's generic fields carry the purchase: event name is the product id, data
            // the payload and source the order id.
            rows.put(new JSONObject().put("productId", record.getEventName()).put("payload", record.getEventData())
                    .put("orderId", record.getEventSource()).put("purchaseTime", record.getTimestamp())
                    .put("state", record.type).put("created", record.createdAt));
        }
        sent.addAll(Arrays.asList(records));
        return rows;
    }
}
