/*
 * Exposes a queued payload's text and timestamp to whatever sends it.
 */
package com.normezo.sdk;

/**
 * A payload waiting in the single row of table TR9 (see {@link QueuedEvent}) until it is sent.
 */
interface PendingEvent {

    String getPayload();

    long getTimestamp();
}
