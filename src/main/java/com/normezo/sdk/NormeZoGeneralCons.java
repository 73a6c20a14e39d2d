/*
 * Defines the apps a share or feedback page can send through. Each has a numeric id that travels
 * in the page's bundle and a package name that is put beside it.
 */
package com.normezo.sdk;

/**
 * Constants shared by the SDK and its pages.
 */
public final class NormeZoGeneralCons {

    /**
     * The app a share or feedback page sends through; the id travels in the page's bundle.
     */
    public enum NormeZoAppType {
        EMAIL(1, "com.google.android.gm"),
        TWITTER(2, "com.twitter.android"),
        FACEBOOK(3, "com.facebook.katana"),
        WHATSAPP(4, "com.whatsapp"),
        KAKAO(5, "com.kakao.talk"),
        VK(6, "com.vkontakte.android"),
        WECHAT(7, "com.tencent.mm"),
        KIK(8, "kik.android"),
        LINE(9, "jp.naver.line.android"),
        VIBER(10, "com.viber.voip"),
        SMS(11, "com.android.mms"),
        HANGOUTS(12, "com.google.android.talk");

        /**
         * Ids run from 1 to 12 with no gaps and must stay unique, since getById returns the first
         * match.
         */
        private final int id;
        private final String defaultPackage;

        NormeZoAppType(int id, String defaultPackage) {
            this.id = id;
            this.defaultPackage = defaultPackage;
        }

        public int getId() {
            return id;
        }

        public String getDefaultPackage() {
            return defaultPackage;
        }

        /**
         * Returns null for an unknown id.
         */
        public static NormeZoAppType getById(int id) {
            // A linear scan over the twelve values: getById(4) returns WHATSAPP, while getById(0)
            // or getById(13) returns null, so callers must check before calling getDefaultPackage.
            for (NormeZoAppType type : values()) {
                if (type.id == id) return type;
            }
            return null;
        }
    }

    private NormeZoGeneralCons() {
    }
}
