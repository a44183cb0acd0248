package com.meldelix.PushNotifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM registration callbacks and hands them to GCMIntentService, holding a wake lock
 * until the service calls completeWakefulIntent.
 */
public class PushNotificationBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, GCMIntentService.class));
    }
}
