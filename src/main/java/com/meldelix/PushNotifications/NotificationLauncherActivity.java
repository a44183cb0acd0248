package com.meldelix.PushNotifications;

import android.app.Activity;
import android.os.Bundle;

/**
 * Static helper for a host activity's onCreate. It has no lifecycle of its own.
 */
public class NotificationLauncherActivity {
    private static final String TAG = NotificationLauncherActivity.class.getSimpleName();

    public static void HandleActivityCreate(Activity activity) {
        // Handle the case when the user touches on a notification item. The
        // Activity is then created (assuming it wasn't already). We pass any
        // data contained in the intent to the NotificationsPlugin so it
        // can handle launching from a notification.
        Bundle extras = activity.getIntent().getExtras();
        // An activity started without extras was not opened from a notification, so nothing is
        // recorded.
        if(extras != null) {
           NotificationsPlugin.getInstance().checkNotificationClicked(extras);
        }
    }
}
