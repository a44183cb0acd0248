/*
 * Handles GCM intents on IntentService's background worker thread. A registration callback that
 * carries registration_id is reported to the NotificationsPlugin singleton as a success; one
 * without it is reported as a failure. Every other action is only logged. Each intent, whatever
 * its action, then ends with PushNotificationBroadcastReceiver.completeWakefulIntent.
 */
package com.meldelix.PushNotifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
    private static final String TAG = GCMIntentService.class.getSimpleName();
    private static final String MESSAGE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    public GCMIntentService() {
        // The name given to IntentService's worker thread.
        super("GCMIntentService");
    }

    /**
     * A missing registration_id is reported to listeners as a failure with a fixed message.
     */
    private void handleRegistration(Intent intent) {
        String registration = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        if (registration != null) {
            NotificationsPlugin.getInstance().registrationSucceeded(registration);
        } else {
            NotificationsPlugin.getInstance().registrationFailed("Error retrieving registration id for GCM.");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The message type is only logged. Dispatch depends on the intent action alone.
        String messageType = gcm.getMessageType(intent);
        String intentAction = intent.getAction();
        Log.i(TAG, "Recieved message type: " + messageType + " with action: " + intentAction);

        if (intentAction.equals(REGISTRATION_CALLBACK_INTENT)) {
            handleRegistration(intent);
        }

        // This runs after every intent, not just registrations, so the receiver that started the
        // service always gets its completion call.
        PushNotificationBroadcastReceiver.completeWakefulIntent(intent);
    }
}
