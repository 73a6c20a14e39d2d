/*
 * Defines three public enums that carry fixed integer ids: page event types, page results and
 * sub-results. The ids, not the ordinals, are stored and compared. Reordering constants is
 * therefore harmless, but changing an id leaves stored rows with the old id unreadable, and
 * EventRecord drops them. Lookups by id scan values() and return null for an unknown id. The
 * result enum also carries two flags that decide when a page is finished and when an answer came
 * from the user.
 */
package com.normezo.sdk;

/**
 * Holds the event types of the SDK's pages and the results a page reports for them. The ids are
 * what the server sends (rule action types, follow-ups, page configs) and what the SDK stores.
 */
public interface NormeZoAdvancedListener {

    enum NormeZoEventTypes {
        REQUEST_FOR_RATE_EVENT(1),
        FEEDBACK_EVENT(2),
        SHARE_APP_TO_VK_EVENT(3),
        SHARE_APP_TO_TWITTER_EVENT(4),
        SHARE_APP_TO_FACEBOOK_EVENT(5),
        SHARE_APP_TO_WHATSAPP_EVENT(6),
        SHARE_APP_TO_WECHAT_EVENT(7),
        SHARE_APP_TO_KAKAO_EVENT(8),
        SHARE_APP_TO_KIK_EVENT(9),
        SHARE_APP_TO_LINE_EVENT(10),
        SHARE_APP_TO_VIBER_EVENT(11),
        SHARE_APP_TO_SMS_EVENT(12),
        SHARE_APP_TO_GOOGLE_HANGOUTS(13);

        /**
         * Ids are 1 to 13 in declaration order.
         */
        private final int id;

        NormeZoEventTypes(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns null for an id that names no type (0 included).
         */
        public static NormeZoEventTypes getById(int id) {
            // A linear scan over values(), which returns a new array copy on each call.
            for (NormeZoEventTypes type : values()) {
                if (type.id == id) return type;
            }
            return null;
        }

        public static boolean isValidType(int id) {
            return getById(id) != null;
        }
    }

    enum NormeZoEventResult {
        /**
         * NONE and DISPLAYED are the only unfinished results, so isEventFinishedEventResult is
         * false only for them.
         */
        NONE(0, false, false),
        DISPLAYED(1, false, false),
        POSTPONED(2, true, true),
        FEEDBACK(3, true, true),
        POSITIVE(4, true, true),
        /**
         * ERROR, CANCELED_BY_DEVELOPER and the two INTERNAL results are finished but not
         * user-visible: they end the event without starting a follow-up period. POSTPONED,
         * FEEDBACK, POSITIVE and DISMISSED_BY_BACK_BUTTON meet both flags.
         */
        ERROR(5, true, false),
        DISMISSED_BY_BACK_BUTTON(6, true, true),
        CANCELED_BY_DEVELOPER(7, true, false),
        INTERNAL_ERROR(8, true, false),
        INTERNAL_MANUAL_HANDLING(9, true, false);

        private final int id;
        private final boolean finished;
        private final boolean userVisible;

        NormeZoEventResult(int id, boolean finished, boolean userVisible) {
            this.id = id;
            this.finished = finished;
            this.userVisible = userVisible;
        }

        public int getId() {
            return id;
        }

        /**
         * An unknown id gives null, and EventRecord.load relies on that to drop the row.
         */
        public static NormeZoEventResult getById(int id) {
            for (NormeZoEventResult result : values()) {
                if (result.id == id) return result;
            }
            return null;
        }

        /**
         * True when the page is done with the event, so the rules engine may show the next one.
         */
        public boolean isEventFinishedEventResult() {
            return finished;
        }

        /**
         * True for an answer the user gave on the page; these results start the follow-up periods.
         */
        public boolean isUserVisibleAndFinishedEventResult() {
            // Every constant with userVisible set is also finished, so this equals the userVisible
            // flag alone.
            return finished && userVisible;
        }
    }

    enum NormeZoEventSubResult {
        /**
         * NONE (0) is what EventRecord.store writes for a missing sub-result. This enum has no
         * lookup by id.
         */
        NONE(0),
        POSITIVE(1),
        NEGATIVE(2),
        ERROR_APP_PACKAGE_DOESNT_EXIST(3),
        ERROR_OPENING_APPSTORE(4),
        TRIGGERED_ACTION_RESULT_OK(5);

        private final int id;

        NormeZoEventSubResult(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
