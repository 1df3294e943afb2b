// Stand-in for the OneSignal 3.x push service (its served version does not resolve here): a plain
// stand-in with just the members the app calls. No push is sent; tags and the external user id are
// kept in memory for this process.
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface OSExternalUserIdUpdateCompletionHandler {
        void onComplete(JSONObject results);
    }

    static final JSONObject tags = new JSONObject();
    static String externalUserId;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTags(JSONObject keyValues) {
        if (keyValues == null) return;
        try {
            for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
                String key = keys.next();
                tags.put(key, keyValues.get(key));
            }
        } catch (JSONException ignored) {
        }
    }

    public static void setExternalUserId(String id, OSExternalUserIdUpdateCompletionHandler handler) {
        externalUserId = id;
        if (handler != null) {
            try {
                // Reports success at once, while OneSignal answers only after its server call.
                handler.onComplete(new JSONObject().put("push", new JSONObject().put("success", true)));
            } catch (JSONException ignored) {
            }
        }
    }

    public static class Builder {
        OSInFocusDisplayOption displayOption;
        boolean unsubscribeWhenDisabled;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenDisabled = set;
            return this;
        }

        /**
         * Does nothing here, while OneSignal's init registers the device for push.
         */
        public void init() {
        }
    }
}
