/*
 * Connects calls from an activity to Android's alarm and notification services: a JSON description
 * is turned into an Intent for NotificationBroadcastReceiver and scheduled with AlarmManager. Each
 * scheduled ID is also added to a string set in the package-named SharedPreferences.
 * _CancelAllLocalNotifications reads that set to rebuild and cancel the matching PendingIntents,
 * then empties it. The queueing, clearing and cancelling methods post their work to the UI thread
 * with runOnUiThread and return at once, so the caller gets no result back. Clearing also resets
 * the badge count through a manufacturer-chosen DefaultBadger subclass.
 */
package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.meldelix.LocalNotification.Badging.DefaultBadger;
import com.meldelix.LocalNotification.Badging.HTCBadger;
import com.meldelix.LocalNotification.Badging.SamsungBadger;
import com.meldelix.LocalNotification.Badging.SonyBadger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixLocalNotification {
	/* constants */
    private static final String TAG = "MeldelixLocalNotification";
    /**
     * These names serve both as keys in the incoming JSON and as extra names on the alarm Intent.
     * ICON_ID is only an extra, holding the drawable resolved from ICON_NAME.
     */
    public static final class Keys {
		public static final String TITLE = "alertTitle";
		public static final String CONTENT = "alertBody";
		public static final String ICON_ID = "iconId";
		public static final String ICON_NAME = "alertLaunchImage";
		public static final String SOUND = "soundName";
		public static final String FIREDATEUNIXTS = "firedateunixts";
		public static final String USER_INFO = "userInfo";
		public static final String TICKER = "ticker";
		public static final String GROUP = "groupName";
		public static final String ID = "id";
	}

	/**
	 * Preference key for the set of scheduled notification IDs, stored as decimal strings.
	 */
	public static final String localNotifID = "localNotifID";
	public static final String badgingEnabledPrefKey = "localNotifBadgingEnabled";

	/**
	 * Next automatic ID for notifications whose JSON has no id. It starts at 1 in each process and
	 * only advances when it is used.
	 */
	private static int notificationID = 1;

	public static void _ScheduleNotifications(Activity activity){
    }
    
	public static void _DonotDisturb(Activity activity, String startTime, String endTime){
		// for dont disturb feature
		return;
	}

	/**
	 * Expects a JSON object string. Missing text fields are only logged, but the id and fire date
	 * must parse as numbers or nothing is scheduled.
	 */
	public static void _QueueLocalNotification(final Activity activity, final String localNotificationString) {
        activity.runOnUiThread(new Runnable() {
           public void run() {
           	try {
                    Log.d(TAG, localNotificationString);
                    Context context = activity.getApplicationContext();
                    JSONObject LocalNotificationJSON = new JSONObject(localNotificationString);

                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        			// An explicit component, so the alarm is delivered only to
        			// NotificationBroadcastReceiver in this app.
        			Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        			//set title
        			if (LocalNotificationJSON.has(Keys.TITLE)) {
        				intent.putExtra(Keys.TITLE, LocalNotificationJSON.getString(Keys.TITLE));
        			}else
                    {
        				Log.e(TAG, Keys.TITLE + " is not set in local notification");
        			}

                    //set content
                    if (LocalNotificationJSON.has(Keys.CONTENT)) {
                        intent.putExtra(Keys.CONTENT, LocalNotificationJSON.getString(Keys.CONTENT));
                    } else {
                        Log.e(TAG, Keys.CONTENT + " is not set in local notification");
                    }

                    //set ticker
                    if(LocalNotificationJSON.has(Keys.TICKER)){
                        intent.putExtra(Keys.TICKER, LocalNotificationJSON.getString(Keys.TICKER));
                    }
                    else{
                        Log.d(TAG, Keys.TICKER + " is not set in local notification");
                    }

                    //set userInfo
                    if(LocalNotificationJSON.has(Keys.USER_INFO)){
                        intent.putExtra(Keys.USER_INFO, LocalNotificationJSON.getString(Keys.USER_INFO));
                    }else
                    {
                        Log.d(TAG, Keys.USER_INFO + " is not set in local notification");
                    }

                    //set icon name
                    if(LocalNotificationJSON.has(Keys.ICON_NAME)){
                        String iconName = LocalNotificationJSON.getString(Keys.ICON_NAME);
                        // get drawable id from context
                        int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                        intent.putExtra(Keys.ICON_ID, iconId);
                    }else
                    {
                        Log.e(TAG, Keys.ICON_NAME + " is not set in local notification, NotificationManager will ignore this notification");
                    }

                    //set fire date, default fire date 10 min in the future
                    long fireDate = System.currentTimeMillis()+10*60*1000;
                    if(LocalNotificationJSON.has(Keys.FIREDATEUNIXTS)){
                        intent.putExtra(Keys.FIREDATEUNIXTS, LocalNotificationJSON.getString(Keys.FIREDATEUNIXTS));
                        // Example: "100" becomes 100000 ms. A non-numeric value throws and is
                        // caught below, so no alarm is set.
                        fireDate = Long.parseLong(LocalNotificationJSON.getString(Keys.FIREDATEUNIXTS))*1000;// Unix timestamp is in seconds and we need millisecond.
                    }else{
                        Log.d(TAG, Keys.FIREDATEUNIXTS + " is not set in local notification, will set default 10 mins");
                    }

                    //Set the sound for the notification
                    if(LocalNotificationJSON.has(Keys.SOUND)){
                        intent.putExtra(Keys.SOUND, LocalNotificationJSON.getString(Keys.SOUND));
                    }else
                    {
                        Log.d(TAG, Keys.SOUND + " is not set in local notification, will set the default sound");
                    }

                    //Set the group name for the notifications
                    if(LocalNotificationJSON.has(Keys.GROUP)){
                        intent.putExtra(Keys.GROUP, LocalNotificationJSON.getString(Keys.GROUP));
                    }
                    
        			int id = notificationID;
        			//set notification ID
        			if (LocalNotificationJSON.has(Keys.ID)) {
        				// A non-integer id throws NumberFormatException; the outer catch then
        				// skips recording and scheduling.
        				id = Integer.parseInt(LocalNotificationJSON.getString(Keys.ID));
        			}else
        			{
        				id = notificationID;
    					notificationID++;
	        			Log.d(TAG, "id is not set in local notification, will set auto-increased id : " + id);
        			}
					intent.putExtra(Keys.ID, id);
        			// The ID is recorded before the alarm is set so that cancel-all can find it. A
        			// repeated ID adds nothing, since the set holds each string once.
        			SharedPreferences preferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS );

        			if(preferences != null)
        			{
        				// copy, since the set returned by getStringSet must not be modified
        				Set<String> allOfTheID = new HashSet<String>(preferences.getStringSet(localNotifID, new HashSet<String>()));
        				allOfTheID.add(String.valueOf(id));
        				SharedPreferences.Editor editor = preferences.edit();
        				editor.putStringSet(localNotifID, allOfTheID);
        				editor.commit();
        			}
					// The ID is the request code. PendingIntent matching ignores extras, so any
					// later Intent for this receiver with the same code identifies this alarm;
					// both cancel methods rely on this.
					PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
					// RTC does not wake a sleeping device; the alarm is delivered at the first
					// wake-up after fireDate.
					am.set(AlarmManager.RTC, fireDate, sender);
                }
                catch (JSONException e) {
                    e.printStackTrace();                        
                }catch (Exception e){
                    e.printStackTrace();                            
                }              
           }
        });
        
    }

    public static void _ClearNotifications(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// clear notifications from notification drawer
				final NotificationManager manager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancelAll();

				// clear badges from launcher
				final String manufactureStr = Build.MANUFACTURER;
				if (manufactureStr != null){
					DefaultBadger badger = null;

					if (manufactureStr.toLowerCase(Locale.US).contains("samsung")){						
						badger = new SamsungBadger(activity);
					}else if (manufactureStr.toLowerCase(Locale.US).contains("sony")){						
						badger = new SonyBadger(activity);
					}else if (manufactureStr.toLowerCase(Locale.US).contains("htc")){						
						badger = new HTCBadger(activity);
					}

					if (badger != null){
						badger.clearBadges();
					}
				}
				return;
			}
            });
	}

	public static void _CancelAllLocalNotifications(final Activity activity){
		activity.runOnUiThread(new Runnable() {
            public void run() {
				Context context = activity.getApplicationContext();
				// This Intent carries no extras, yet it still matches the scheduled ones because
				// extras are not compared.
				Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
				SharedPreferences preferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_MULTI_PROCESS );
							
				if(preferences != null)
				{
					// copy, since the set returned by getStringSet must not be modified
					Set<String> allOfTheID = new HashSet<String>(preferences.getStringSet(localNotifID, new HashSet<String>()));
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					for(String id : allOfTheID)
					{
						PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(id), intent, PendingIntent.FLAG_ONE_SHOT);
						am.cancel(sender);
					}
					// The set is emptied and written back after the loop, so IDs cancelled here
					// are not revisited by the next cancel-all.
					allOfTheID.clear();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putStringSet(localNotifID, allOfTheID);
					editor.commit();
				}
			}
		});
	}

	public static void _CancelLocalNotifications(final Activity activity, final String IDs){
		// IDs is a comma-separated list: "3,7" cancels request codes 3 and 7. A piece that doesn't
		// parse, such as " 7" with a space, throws and ends the loop, leaving the later IDs
		// scheduled. The stored ID set is not changed here, so these IDs stay listed for
		// _CancelAllLocalNotifications.
		activity.runOnUiThread(new Runnable() {public void run() {Context context = activity.getApplicationContext();try {Intent intent = new Intent(context, NotificationBroadcastReceiver.class);AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);								String[] values = IDs.split(",");for(String id : values){PendingIntent sender = PendingIntent.getBroadcast(context, Integer.parseInt(id), intent, PendingIntent.FLAG_ONE_SHOT);am.cancel(sender);}}catch(Exception e){e.printStackTrace();}}});
	}

	/**
	 * Unlike the methods above, this runs on the calling thread. It writes the flag synchronously
	 * with commit into the same package-named file the badgers use.
	 */
	public static void _EnableBadging(final Activity activity, boolean enable) {
		final SharedPreferences preferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(badgingEnabledPrefKey, enable);
			editor.commit();
		}
		return;
	}

}
