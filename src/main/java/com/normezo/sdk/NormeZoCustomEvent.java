/*
 * Holds the two enums that describe an app-reported custom event: its kind and its result. Each
 * result carries an int id for storage and maps back from that id through getById.
 */
package com.normezo.sdk;

/**
 * Custom events the app (or a page) reports with {@link NormeZo#reportCustomEvent}.
 */
public final class NormeZoCustomEvent {

    public enum NormeZoCustomEventType {
        POSITIVE_FEEDBACK,
        NEGATIVE_FEEDBACK
    }

    public enum NormeZoCustomEventResult {
        NONE(0),
        POSITIVE(1),
        NEGATIVE(2);

        private final int id;

        NormeZoCustomEventResult(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An unknown id falls back to NONE rather than null, e.g. getById(5) returns NONE.
         */
        public static NormeZoCustomEventResult getById(int id) {
            for (NormeZoCustomEventResult result : values()) {
                if (result.id == id) return result;
            }
            return defaultCustomEventResult();
        }

        /**
         * The result of an event reported by type only.
         */
        public static NormeZoCustomEventResult defaultCustomEventResult() {
            return NONE;
        }
    }

    private NormeZoCustomEvent() {
    }
}
