/*
 * Handles incoming GCM intents that the wakeful broadcast receiver passes in. It sorts each intent
 * by message type, and for an ordinary message posts a system notification only when
 * MeldelixUnityActivity does not report itself actively visible. The notification is built from
 * the "payload" extra parsed as JSON. The body comes from the "alert" key of its nested "android"
 * object, and the title from a chain of fallbacks. Tapping it opens MeldelixUnityActivity with the
 * whole bundle's text in a "gcm" extra. The json, mNotificationManager and static currentContext
 * fields are reassigned on every notification, and the wake lock is released only after handling
 * ends.
 */
package com.meldelix.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixGCMIntentService extends IntentService {

    /**
     * Parsed payload of the latest push; it is reset to null before each parse so a failed parse
     * cannot reuse the previous message's JSON.
     */
    private JSONObject json = null;
    private NotificationManager mNotificationManager = null;
    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    public static final String BUNDLE_KEY_PAYLOAD = "payload";
    private static final String TAG = "MeldelixGCMIntentService";
    /**
     * Public and static, and set to the application context on each showPushnotification call, so
     * it stays null in this process until the first push is shown.
     */
    public static Context currentContext = null;

    public MeldelixGCMIntentService() {
        super("MeldelixGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handling runs before the wake lock is released, so the device stays awake until the
        // notification is posted.
        handleNotification(intent);
        Log.v(TAG, "*******onHandleIntent called");

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handleNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                Log.i(TAG, "Received: " + extras.toString());
                // A message arriving while the activity is actively visible is only logged and
                // dropped; no system notification is shown.
                if (MeldelixUnityActivity.isActivelyVisible() != true) {
                    showPushnotification(extras);
                } else {
                    Log.i(TAG, "Suppressing push notification becasue main activity is running");
                }
            }
        }
    }

    /**
     * The "payload" extra must hold JSON text. If it is missing, an error is logged and nothing is
     * posted.
     */
    private void showPushnotification(Bundle n_bundle) {

        currentContext = getApplicationContext();
        // Both conditions must hold; otherwise the else branch logs the reason, checking the
        // context before the payload key.
        if ((n_bundle.containsKey(BUNDLE_KEY_PAYLOAD)) && (currentContext != null)) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int resourceId;

            Log.i(TAG, "PN bundle contains payload");
            json = null;
            try {
                // A malformed payload only prints a stack trace and leaves json null, so nothing
                // is posted.
                json = new JSONObject(n_bundle.getString(BUNDLE_KEY_PAYLOAD));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json != null) {
                Log.i(TAG, "Payload JSON successfully parsed");
                JSONObject androidPayload = null;
                try {
                    // If "android" is missing or is not an object, androidPayload stays null; the
                    // title is still worked out, but the check below posts nothing.
                    androidPayload = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String stitle;
                try {
                    // Title fallback, for example: {"title":"Hi"} gives "Hi"; without "title" the
                    // app's pushNotifTitle string resource is used; if getIdentifier returns 0 or
                    // any lookup throws, a fixed default text is used.
                    if (json.has(PAYLOAD_JSON_KEY_TITLE)) {
                        stitle = json.getString(PAYLOAD_JSON_KEY_TITLE);
                    } else {
                        Resources resources = currentContext.getResources();
                        resourceId = resources.getIdentifier("pushNotifTitle", "string", currentContext.getPackageName());
                        if (resourceId != 0) {
                            stitle = resources.getString(resourceId);
                        } else {
                            stitle = "MAFIA WARS";
                        }
                    }
                } catch (Exception e) {
                    stitle = "MAFIA WARS";
                    e.printStackTrace();
                }

                if (androidPayload != null) {
                    Log.i(TAG, "Android part of the payload JSON successfully parsed");
                    // optString returns an empty string when "alert" is absent, so the
                    // notification still posts with empty text.
                    String smessage = androidPayload.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

                    // getIdentifier returns 0 when no drawable named notification_icon exists, and
                    // that value is used both as the small icon and as the action icon.
                    resourceId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
                    Log.i(TAG, "SmallIconId: " + resourceId);
                    Intent notificationIntent = new Intent(this, MeldelixUnityActivity.class);

                    // The activity receives the bundle's toString text, not the bundle itself.
                    notificationIntent.putExtra("gcm", n_bundle.toString());

                    // The ID is the low 32 bits of the current time, so each push gets its own
                    // entry instead of replacing the last one, and its own PendingIntent, so a tap
                    // delivers its own extras. Two pushes in the same millisecond would share an ID.
                    int id = (int) System.currentTimeMillis();
                    // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent that
                    // has the same request code.
                    PendingIntent pNotificationIntent = PendingIntent.getActivity(currentContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // One PendingIntent serves both an action button labelled with the title and,
                    // below, the tap on the notification body; auto-cancel removes the
                    // notification once it is tapped.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(resourceId).setContentTitle(stitle).setStyle(new NotificationCompat.BigTextStyle().bigText(smessage)).setAutoCancel(true).setContentText(smessage).addAction(resourceId, stitle, pNotificationIntent).setDefaults(Notification.DEFAULT_SOUND);

                    mBuilder.setContentIntent(pNotificationIntent);
                    mNotificationManager.notify(id, mBuilder.build());
                }
            }

        } else {

            if (currentContext == null) {
                Log.e(TAG, "CurrentContext cannot be null inside the zyngagcmintentservice");
            } else if (!n_bundle.containsKey(BUNDLE_KEY_PAYLOAD)) {
                Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
            }
        }
    }
}
