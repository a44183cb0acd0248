/*
 * Process-wide singleton that registers the device for push messages through Amazon Device
 * Messaging or Google Cloud Messaging, and passes the results to its NotificationListeners. Launch
 * intents enter through HandleActivityCreate and checkNotificationClicked, which queue push and
 * local notification payloads that parse as JSON objects. Later, checkIfAppStartedByNotification
 * replays the queued push payloads to the listeners. A listener must therefore be added before
 * that call to receive them. The listener list and both queues are shared by every caller,
 * including the GCM service's worker thread.
 */
package com.meldelix.PushNotifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationsPlugin {
    private static final NotificationsPlugin INSTANCE = new NotificationsPlugin();
    private static final String KEY_MESSAGE_ID = "id";
    /**
     * Key of the nested object inside a push payload that holds the message body.
     */
    private static final String KEY_MESSAGE_PLATFORM = "android";
    private static final String KEY_MESSAGE_TITLE = "title";
    private static final String KEY_MESSAGE_BODY = "alert";
    private static final String TAG = NotificationsPlugin.class.getSimpleName();
    private static final String GCM_BUNDLE = "gcm";
    private static final String KEY_LOCAL_NOTIF_PAYLOAD = "localNotifPayload";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_FIRE_DATE = "fireDate";
    private static final int LED_OFF_MILLISECONDS = 500;
    private static final int LED_ON_MILLISECONDS = 1000;
    private static final int LED_COLOR_RGB = 0xFFFF0000;
    private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();
    /**
     * checkIfAppStartedByNotification reads these queues without removing entries, so calling it
     * again resends the same payloads.
     */
    private final Queue<String> pushNotifClickPayloads = new LinkedList<String>();
    private final Queue<String> localNotifClickPayloads = new LinkedList<String>();
    private int numNotifications = 0;

    /**
     * Cuts the JSON object that follows "param=" out of a flattened string by counting braces. For
     * "a=1, payload={x}, b=2", it starts at '{', the count goes 1, 1, 0 at '}', and the result is
     * "{x}". If the first character after '=' is not '{', the count drops to 0 at once, i ends at
     * start+1, and the result is null.
     */
    private static String ExtractJSON(String param, String str) {
        if (str == null || param == null) return null;

        String paramEq = param + "=";
        int start = str.indexOf(paramEq);
        if (start < 0) return null;
        start += paramEq.length();
        int objects = 0;

        int i;
        for (i = start; i < str.length() - 1; i++) {
            char c = str.charAt(i);

            if (c == '{') objects += 1;
            if (c == '}') objects -= 1;

            // Also fires on the very first character when it is not an opening brace. The length
            // check below turns that case into null.
            if (objects <= 0) {
                // include the closing brace
                i++;
                break;
            }
        }

        if (i <= start + 1) {
            return null;
        } else {
            return str.substring(start, i);
        }
    }

    /**
     * Launches that carry no extras are skipped. Extras are passed on and parsed there.
     */
    public static void HandleActivityCreate(Activity activity) {
        Bundle extras = activity.getIntent().getExtras();
        if(extras != null) {
            getInstance().checkNotificationClicked(extras);
        }
    }

    /**
     * Immutable holder for a parsed push message: the title, the body from the platform object,
     * and the raw payload JSON.
     */
    private static final class PushNotification {
        private final String title;
        private final String body;
        private final String json;

        PushNotification(String title, String body, String json) {
            this.title = title;
            this.body = body;
            this.json = json;
        }

        /**
         * Returns null, after logging, when the payload is missing, lacks the android object or
         * its alert, or is malformed JSON. For {"title":"Hi","android":{"alert":"Go"}}, title is
         * "Hi" and body is "Go". A missing title becomes "".
         */
        static PushNotification fromIntent(Intent intent) {
            PushNotification pushNotif = null;
            try {
                Bundle extras = intent.getExtras();
                Log.i(TAG, "pushNotificationReceived called, extras: "
                        + extras.toString());
                String payload = extras.getString("payload");
                if (payload == null)
                {
                    Log.w(TAG, "Received message with no payload string.");
                } else {

                    JSONObject jsonData = new JSONObject(payload);
                    // isNull is also true when the key is present with a JSON null value.
                    if (jsonData == null || jsonData.isNull(KEY_MESSAGE_PLATFORM)) {
                        Log.e(TAG, "Message payload missing required values.");
                    } else {
                        JSONObject platformData = jsonData
                                .getJSONObject(KEY_MESSAGE_PLATFORM);

                        if (platformData.isNull(KEY_MESSAGE_BODY)) {
                            Log.e(TAG, "Message payload missing message body.");
                        } else {
                            String title = "";
                            if (!jsonData.isNull(KEY_MESSAGE_TITLE)) {
                                title = jsonData.getString(KEY_MESSAGE_TITLE);
                            }
                            String body = platformData.getString(KEY_MESSAGE_BODY);

                            pushNotif = new PushNotification(title, body, payload);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Encountered error handling message: " + e.getMessage());
            }
            return pushNotif;
        }
    }

    /**
     * Immutable holder for a local notification: its numeric id, title, body and JSON form.
     */
    private static final class LocalNotification {
        private final int id;
        private final String title;
        private final String body;
        private final String json;

        LocalNotification(int id, String title, String body, String json) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.json = json;
        }

        /**
         * Builds the local notification JSON with keys id, fireDate, title and alert. For example,
         * id 3 and fireDate 1000 give an object with "id":3 and "fireDate":1000. Returns null if
         * serialization fails.
         */
        static String buildJson(int id, long fireDate, String title, String message) {
            String result = null;
            try {
                JSONObject json = new JSONObject();
                json.put(KEY_MESSAGE_ID, id);
                json.put(KEY_FIRE_DATE, fireDate);
                json.put(KEY_MESSAGE_TITLE, title);
                json.put(KEY_MESSAGE_BODY, message);

                result = json.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Could not serialize local notification: " + e.getMessage());
            }
            return result;
        }
    }

    /**
     * Private so that INSTANCE is the only plugin, and all listeners and queues live in one place.
     */
    private NotificationsPlugin() {
    }

    public static NotificationsPlugin getInstance() {
        return INSTANCE;
    }

    /**
     * Accepts only text that parses as a JSON object. An array such as "[1]" is rejected.
     */
    private boolean isJsonValid(String jsonString) {
        try {
            new JSONObject(jsonString);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * gcm.register blocks until it gets an answer and then reports success to the listeners. With
     * a null senderId nothing is attempted and no listener is told.
     */
    private void registerUsingGCM(Context context, String senderId) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        if (senderId != null) {
            try {
                String registration = gcm.register(senderId);
                registrationSucceeded(registration);
            } catch (Exception e) {
                String errorMessage = "There was an error while registering to GCM. Error: "
                        + e.getMessage();

                Log.e(TAG, errorMessage);
                registrationFailed(errorMessage);
            }
        }
    }

    /**
     * Both branches start ADM registration. Its result comes back asynchronously through ADM, not
     * through the return of this method.
     */
    private void registerWithAmazonDeviceMessaging(Context context) {
        ADM device = new ADM(context);
        if (device.getRegistrationId() == null) {
            device.startRegister();
        } else {
            device.startRegister();
        }
    }

    /**
     * When Play Services is missing or out of date, listeners get a failure instead of an attempt
     * to register.
     */
    private void registerWithGooglePlayServices(Context context, String senderId) {
        if (isGooglePlayServicesAvailable(context)) {
            Log.i(TAG, "Google play services ok, registering in foreground.");
            registerUsingGCM(context, senderId);
        } else {
            String errorMessage = "No valid Google Play Services APK found.";
            Log.e(TAG, errorMessage);
            registrationFailed(errorMessage);
        }
    }

    /**
     * A null context counts as unavailable and short-circuits before the Play Services check.
     */
    private boolean isGooglePlayServicesAvailable(Context context) {
        return (context != null) && (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
    }

    /**
     * Duplicates are not filtered, so a listener added twice gets every callback twice.
     */
    public void addNotificationListener(NotificationListener listener) {
        listeners.add(listener);
    }

    /* Forwards the payloads of push notifications that launched the app to
     * the listeners. Local notification payloads are collected but not sent. */
    public void checkIfAppStartedByNotification() {
        // The outer test also passes when only local payloads exist, but only the push queue is
        // iterated.
        if(!pushNotifClickPayloads.isEmpty() || !localNotifClickPayloads.isEmpty()) {
           for(String notification : pushNotifClickPayloads) {
               if(!isJsonValid(notification)) {
                   continue;
               }

               for(NotificationListener listener : listeners) {
                   Log.i(TAG, "Sending notification to listener.");
                   listener.onPushNotificationClicked(notification);
               }
           }
        }
    }

    /**
     * Queues push and local payloads from a launch intent's extras. Payloads that are missing or
     * not valid JSON objects are dropped silently.
     */
    public void checkNotificationClicked(Bundle extras) {
        String notification = extras.getString(KEY_PAYLOAD);
        String localNotification = extras.getString(KEY_LOCAL_NOTIF_PAYLOAD);

        /* GCM may only deliver the payload inside the flattened "gcm" bundle
         * string, so the JSON object is extracted from it by hand. */

        if(notification == null) {
            // When the "gcm" string is absent or has no brace-delimited payload, ExtractJSON
            // returns null and nothing is queued for push.
            notification = ExtractJSON(KEY_PAYLOAD, extras.getString(GCM_BUNDLE));
        }

        if(notification != null && isJsonValid(notification)) {
            pushNotifClickPayloads.add(notification);
        }

        if(localNotification != null && isJsonValid(localNotification)) {
            localNotifClickPayloads.add(localNotification);
        }
    }

    /**
     * The service name is matched exactly and is case-sensitive. "adm", "gcm" and null all end in
     * the error log without registering.
     */
    public void register(Context context, String senderId, String pushNotificationService) {
        if("ADM".equals(pushNotificationService)) {
            registerWithAmazonDeviceMessaging(context);
        } else if("GCM".equals(pushNotificationService)) {
            registerWithGooglePlayServices(context, senderId);
        } else {
            Log.e(TAG, "Attempting to register unrecognized pushNotificationService="
                    + pushNotificationService);
        }
    }

    /**
     * The error is always logged, but a null error is not forwarded to listeners.
     */
    public void registrationFailed(String errorId) {
        Log.e(TAG, "Registration failed, received error: " + errorId);

        if(errorId != null) {
            for(NotificationListener listener : listeners) {
                listener.onRegistrationFailed(errorId);
            }
        }
    }

    /**
     * A null registration ID is logged but not forwarded to listeners.
     */
    public void registrationSucceeded(String registrationId) {
        Log.i(TAG, "Registration succeeded, received registration id: "
                + registrationId);

        if(registrationId != null) {
            for(NotificationListener listener : listeners) {
                listener.onRegistrationSucceeded(registrationId);
            }
        }
    }

    /**
     * Passes the value, even when null, to every listener's onRegistrationSucceeded.
     */
    public void unregistered(String unregistered) {
        for(NotificationListener listener : listeners) {
            listener.onRegistrationSucceeded(unregistered);
        }
    }
}
