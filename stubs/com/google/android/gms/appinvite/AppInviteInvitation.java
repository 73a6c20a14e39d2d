// Stand-in for Google Play services App Invites (not served; the service is gone): the builder
// makes a plain share intent that carries the invitation's title and message, so the invitation
// can still be sent through any app that shares text.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteInvitation {

    public static class IntentBuilder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");

        public IntentBuilder(CharSequence title) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }

        /**
         * Any length is kept here, where the real builder throws IllegalArgumentException for a
         * message over 100 characters.
         */
        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            intent.putExtra("callToActionText", text);
            return this;
        }

        public IntentBuilder setOtherPlatformsTargetApplication(int platform, String clientId) {
            intent.putExtra("otherPlatform", platform);
            intent.putExtra("otherPlatformClientId", clientId);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }
    }
}
