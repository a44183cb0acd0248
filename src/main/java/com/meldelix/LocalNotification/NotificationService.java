/*
 * Posts a single local notification built from the extras of the intent that starts this service,
 * then asks the service to stop. The extras "ticker", "alertTitle", "alertBody", "iconId",
 * "soundName", "groupName", "userInfo" and "id" fill in the notification. Tapping it opens an
 * activity in this package for the action "<package>.NOTIFICATION". After posting, the id is
 * removed from the "localNotifID" string set in the package-named shared preferences. If
 * "localNotifBadgingEnabled" is true there, a badger chosen by device manufacturer adds a badge.
 * Boot-completed intents post nothing.
 */
package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meldelix.LocalNotification.Badging.DefaultBadger;
import com.meldelix.LocalNotification.Badging.HTCBadger;
import com.meldelix.LocalNotification.Badging.SamsungBadger;
import com.meldelix.LocalNotification.Badging.SonyBadger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NotificationService extends Service {

    private static final String TAG = "NotificationService";

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                notify(intent);
            }
        }
        // The notification is posted by now, so the service has nothing left to do.
        stopSelf(startId);
        // stopSelf(startId) stops the service only if no newer start has arrived, so overlapping
        // starts are each handled before the service ends.
        return super.onStartCommand(intent, flags, startId);
    }

    private void notify(Intent intent) {
        Log.d(TAG, "notify local notification");
        if (intent != null && intent.getExtras() != null) {
            NotificationCompat.Builder builder = 
                    new NotificationCompat.Builder(this)
                    .setAutoCancel(true);

            Bundle extras = intent.getExtras();
            // The implicit action is limited to this package with setPackage, so only this app's
            // activities that match the action receive the tap.
            Intent notifyIntent = new Intent(getPackageName() + ".NOTIFICATION");
            notifyIntent.setPackage(getPackageName());
            if (extras.containsKey("userInfo")) {
                notifyIntent.putExtra("userInfo", extras.getString("userInfo"));
            }
            // The notification id is the request code, so each local notification keeps its own
            // "userInfo".
            PendingIntent pendingIntent = PendingIntent.getActivity(this, extras.getInt("id"), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // getInt yields 0 when "id" is absent, so notifications without an id share one
            // PendingIntent, and the last "userInfo" wins.
            builder.setContentIntent(pendingIntent);
            if (extras.containsKey("ticker")) {
                builder.setTicker(extras.getString("ticker"));
            } else {
                Log.d(TAG, "ticker is not set in local notification");
            }

            if (extras.containsKey("alertTitle")) {
                builder.setContentTitle(extras.getString("alertTitle"));
            } else {
                Log.e(TAG, "title is not set in local notification");
            }

            if (extras.containsKey("alertBody")) {
                builder.setContentText(extras.getString("alertBody"));
            } else {
                Log.e(TAG, "content is not set in local notification");
            }

            if (extras.containsKey("iconId")) {
                builder.setSmallIcon(extras.getInt("iconId"));
            } else {
                Log.e(TAG, "icon is not set in local notification");
            }

            if (extras.containsKey("soundName")) {
                String uri = "android.resource://" + getPackageName() + "/" + extras.getString("soundName");
                builder.setSound(Uri.parse(uri));
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            if (extras.containsKey("groupName")) {
                builder.setGroup(extras.getString("groupName"));
            }

            // notify replaces any shown notification with the same id, so notifications without an
            // id replace one another under id 0.
            int id = 0;
            if (extras.containsKey("id")) {
                id = extras.getInt("id");
            }
            // delete ids from the current local notification list once triggered
            SharedPreferences sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(),
                    Context.MODE_MULTI_PROCESS);
            if (sharedPreferences != null) {
                // The set from getStringSet must not be modified in place, hence the copy.
                // MODE_MULTI_PROCESS rereads the file so ids written by another process are seen.
                Set<String> localNotificationIds = new HashSet<String>(
                        sharedPreferences.getStringSet("localNotifID", new HashSet<String>()));
                // Removing an id that is not in the set changes nothing.
                localNotificationIds.remove(String.valueOf(id));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putStringSet("localNotifID", localNotificationIds);
                editor.commit();
            }
            try {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(id, builder.build());
                // The badge is updated only after notify succeeds; any exception while building or
                // posting skips it and is printed.
                updateBadge();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "local notificatoin error : intent/Extras is null");
        }
    }

    private void updateBadge() {
        String packageName = getPackageName();
        SharedPreferences sharedPreferences = getSharedPreferences(packageName,
                Context.MODE_PRIVATE);
        DefaultBadger badger = null;
        if (sharedPreferences != null) {
            // Badging is off when the key has never been written.
            boolean badgingEnabled = sharedPreferences.getBoolean("localNotifBadgingEnabled", false);
            if (badgingEnabled) {
                String manufactureStr = Build.MANUFACTURER;
                if (manufactureStr != null) {
                    // Lower-casing with Locale.US keeps the match independent of the device
                    // locale. Manufacturers other than these three leave badger null, so no badge
                    // is added.
                    if (manufactureStr.toLowerCase(Locale.US).contains("samsung")) {
                        badger = new SamsungBadger(this);
                    } else if (manufactureStr.toLowerCase(Locale.US).contains("sony")) {
                        badger = new SonyBadger(this);
                    } else if (manufactureStr.toLowerCase(Locale.US).contains("htc")) {
                        badger = new HTCBadger(this);
                    }
                    if (badger != null) {
                        badger.addBadge();
                    }
                }
            }
        }
    }
}
