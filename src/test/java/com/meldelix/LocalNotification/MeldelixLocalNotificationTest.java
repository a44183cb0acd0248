/*
 * Robolectric tests of local notifications. _QueueLocalNotification takes a JSON string, sets an
 * RTC alarm whose request code is the notification id, and records the id in the localNotifID
 * string set of the com.meldelix preferences. Firing an alarm sends its PendingIntent and runs the
 * service it starts, which posts the notification and removes the id from the set. Other tests
 * cover defaults, rejected input, cancelling, clearing, and badge counting, with the manufacturer
 * switched where a launcher broadcast is expected.
 */
package com.meldelix.LocalNotification;

import static com.meldelix.Host.runNextService;
import static com.meldelix.Host.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.meldelix.LocalNotification.Badging.DefaultBadger;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MeldelixLocalNotificationTest {
    private Application app;
    private Activity activity;
    private ShadowAlarmManager alarms;
    private SharedPreferences prefs;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs = app.getSharedPreferences("com.meldelix", Context.MODE_PRIVATE);
        ShadowBuild.setManufacturer("Google");
    }

    /**
     * Returns the request codes of the scheduled alarms, sorted; they equal the queued
     * notification ids.
     */
    private List<Integer> alarmIds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getRequestCode());
        }
        Collections.sort(ids);
        return ids;
    }

    /** The alarm fires: its broadcast reaches the manifest receiver, which starts the service. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        runNextService();
    }

    /**
     * Queues id with title T<id> and the given userInfo, and no fire date, so the alarm gets the
     * default ten-minute delay.
     */
    private void queue(int id, String userInfo) {
        MeldelixLocalNotification._QueueLocalNotification(activity,
                "{\"id\":\"" + id + "\",\"alertTitle\":\"T" + id + "\",\"alertBody\":\"B\",\"alertLaunchImage\":\"notification_icon\",\"userInfo\":\"" + userInfo + "\"}");
    }

    @Test
    public void queuedNotificationFiresAtItsTimeAndIsPosted() throws Exception {
        // The fire date is given in seconds and the alarm expects milliseconds: 3600 s from now
        // becomes a trigger 3600000 ms from now.
        long fireSeconds = System.currentTimeMillis() / 1000 + 3600;
        // userInfo is escaped JSON inside the string and reaches the tap intent unchanged as
        // {"k":1}.
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"Energy full\",\"alertBody\":\"Come back\","
                + "\"alertLaunchImage\":\"notification_icon\",\"firedateunixts\":\"" + fireSeconds + "\",\"userInfo\":\"{\\\"k\\\":1}\","
                + "\"ticker\":\"Tick\",\"groupName\":\"energy\",\"soundName\":\"ding\",\"id\":\"5\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(fireSeconds * 1000, alarm.getTriggerAtMs());
        assertEquals(5, shadowOf(alarm.operation).getRequestCode());
        assertEquals(Collections.singleton("5"), prefs.getStringSet("localNotifID", null));

        fire(alarm);
        Notification n = shown().get(0);
        assertEquals("Energy full", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", "com.meldelix"), n.getSmallIcon().getResId());
        assertEquals("Tick", n.tickerText.toString());
        assertEquals("energy", n.getGroup());
        // soundName becomes an android.resource URI inside the app package.
        assertEquals(Uri.parse("android.resource://com.meldelix/ding"), n.sound);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.meldelix.NOTIFICATION", tap.getAction());
        assertEquals("{\"k\":1}", tap.getStringExtra("userInfo"));
        // The tap intent is matched to MeldelixUnityActivity by its action, not by an explicit
        // component.
        assertEquals(MeldelixUnityActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        assertTrue(prefs.getStringSet("localNotifID", null).isEmpty());
    }

    @Test
    public void withoutIdOrDateTheCounterAndTenMinutesApply() {
        long before = System.currentTimeMillis();
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"a\"}");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"b\"}");
        List<Integer> ids = alarmIds();
        // Without an id, consecutive calls get consecutive ids, n and then n+1, and both are
        // stored.
        assertEquals(ids.get(0) + 1, (int) ids.get(1));
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(ids.get(0)), String.valueOf(ids.get(1)))), prefs.getStringSet("localNotifID", null));
        long trigger = alarms.getNextScheduledAlarm().getTriggerAtMs();
        // Without firedateunixts, the alarm is set 600000 ms (ten minutes) after the call; the
        // bounds allow for the time the calls take.
        assertTrue(trigger >= before + 600000 && trigger <= System.currentTimeMillis() + 600000);
    }

    @Test
    public void malformedJsonOrIdSchedulesNothing() {
        // Broken JSON, a non-numeric id and a non-numeric fire date each schedule no alarm and
        // store no id.
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"a\",\"id\":\"seven\"}");
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"a\",\"firedateunixts\":\"soon\"}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(prefs.getStringSet("localNotifID", new HashSet<String>()).isEmpty());
    }

    @Test
    public void cancelStopsAtABadEntryAndCancelAllEmptiesTheSet() {
        queue(3, "a");
        queue(7, "b");
        queue(9, "c");
        // The list is comma separated and processing stops at the first entry that is not a
        // number: 3 is cancelled, x stops the loop, and 7 stays along with 9.
        MeldelixLocalNotification._CancelLocalNotifications(activity, "3,x,7");
        assertEquals(Arrays.asList(7, 9), alarmIds());

        // Cancelling all removes every alarm and leaves the id set empty rather than absent.
        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(prefs.getStringSet("localNotifID", null).isEmpty());
    }

    @Test
    public void twoTappedNotificationsGiveTheirOwnUserInfo() throws Exception {
        // Both alarms fire and both notifications stay shown, each tap keeping its own userInfo
        // rather than the later one's.
        queue(1, "first");
        queue(2, "second");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            fire(alarm);
        }
        List<String> userInfos = new ArrayList<>();
        for (Notification n : shown()) {
            userInfos.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("userInfo"));
        }
        Collections.sort(userInfos);
        assertEquals(Arrays.asList("first", "second"), userInfos);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void clearRemovesNotificationsAndZeroesTheVendorBadge() throws Exception {
        queue(4, "a");
        fire(alarms.getNextScheduledAlarm());
        prefs.edit().putInt("badgeCount", 3).commit();
        // Switching the manufacturer after posting makes the clear send that launcher's broadcast
        // with count 0.
        ShadowBuild.setManufacturer("HTC");

        MeldelixLocalNotification._ClearNotifications(activity);
        assertTrue(shown().isEmpty());
        assertEquals(0, prefs.getInt("badgeCount", -1));
        Intent htc = broadcasts("com.htc.launcher.action.SET_NOTIFICATION").get(0);
        assertEquals(0, htc.getIntExtra("com.htc.launcher.extra.COUNT", -1));
        assertEquals("com.meldelix/.MeldelixUnityActivity.MeldelixUnityActivity", htc.getStringExtra("com.htc.launcher.extra.COMPONENT"));
    }

    @Test
    public void postedNotificationsBadgeOnlyWhenEnabledOnAVendorDevice() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        queue(1, "a");
        fire(alarms.getNextScheduledAlarm());
        // Badging stays off until _EnableBadging(true), so the first posted notification leaves
        // the count at 0.
        assertEquals(0, prefs.getInt("badgeCount", 0));

        MeldelixLocalNotification._EnableBadging(activity, true);
        queue(2, "b");
        fire(alarms.getNextScheduledAlarm());
        // After enabling, one post raises the count to 1, and the launcher broadcast carries it
        // with the package and launcher class.
        assertEquals(1, prefs.getInt("badgeCount", 0));
        Intent samsung = broadcasts("android.intent.action.BADGE_COUNT_UPDATE").get(0);
        assertEquals(1, samsung.getIntExtra("badge_count", 0));
        assertEquals("com.meldelix", samsung.getStringExtra("badge_count_package_name"));
        assertEquals(MeldelixUnityActivity.class.getName(), samsung.getStringExtra("badge_count_class_name"));

        ShadowBuild.setManufacturer("Sony");
        queue(3, "c");
        fire(alarms.getNextScheduledAlarm());
        Intent sony = broadcasts("com.sonyericsson.home.action.UPDATE_BADGE").get(0);
        // The count keeps growing after the manufacturer changes, from 1 to 2, and is sent as text
        // with the badge shown because it is above 0.
        assertEquals("2", sony.getStringExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE"));
        assertTrue(sony.getBooleanExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false));

        ShadowBuild.setManufacturer("Google");
        queue(4, "d");
        fire(alarms.getNextScheduledAlarm());
        // On this manufacturer the posted notification does not raise the stored count, which
        // stays at 2.
        assertEquals(2, prefs.getInt("badgeCount", 0));
    }

    @Test
    public void badgeLimitCooldownAndClockSetBack() {
        // DefaultBadger reads its limit, interval and timestamp from the same preferences the test
        // edits.
        DefaultBadger badger = new DefaultBadger(app);
        // A limit of 2 caps the count, so three adds give 2.
        prefs.edit().putInt("appBadgingLimit", 2).commit();
        badger.addBadge();
        badger.addBadge();
        badger.addBadge();
        assertEquals(2, badger.getBadgeCount());

        badger.clearBadges();
        // A limit of -1 lifts the cap. An interval of 7200 s with no stored timestamp lets the
        // first add through and blocks the second within the window.
        prefs.edit().putInt("appBadgingLimit", -1).putInt("appBadgingInterval", 7200).remove("badgeTimestamp").commit();
        badger.addBadge();
        badger.addBadge();
        assertEquals(1, badger.getBadgeCount());

        // A stored timestamp three intervals ahead, as after the clock is set back, does not block
        // the next add, so the count reaches 2.
        long future = System.currentTimeMillis() / 1000 + 3 * 7200;
        prefs.edit().putString("badgeTimestamp", Long.toString(future)).commit();
        badger.addBadge();
        assertEquals(2, badger.getBadgeCount());
    }
}
