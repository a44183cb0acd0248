package com.meldelix.GCM;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to MeldelixGCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class MeldelixGcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, MeldelixGCMIntentService.class));
    }
}
