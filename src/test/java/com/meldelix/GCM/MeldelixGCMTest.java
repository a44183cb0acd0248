/*
 * Robolectric tests of GCM registration and push handling through MeldelixUnityActivity.
 * Registration answers arrive on PluginCallbackBridge.InvokeCallback as JSON with a callbackId and
 * either data, holding the registration id, or error. The id is kept in the com.meldelix shared
 * preferences under registration_id and reused until the stored appVersion stops matching. Pushes
 * go through the manifest receiver and its service by way of Host, and they post a notification
 * only while the activity is paused.
 */
package com.meldelix.GCM;

import static com.meldelix.Host.deliver;
import static com.meldelix.Host.idle;
import static com.meldelix.Host.runNextService;
import static com.meldelix.Host.shown;
import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGCMTest {
    private Application app;
    private ActivityController<MeldelixUnityActivity> controller;
    private Activity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        activity = controller.get();
        // AsyncTask work runs on the calling thread, so registration finishes inside idle()
        // instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Registering a package named com.google.android.gms lets the device count as supported;
     * without it, registration fails, as registrationErrorsReachUnity shows.
     */
    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /**
     * Only the most recent callback is read; earlier ones stay in the log.
     */
    private JSONObject lastCallback() throws Exception {
        List<String> callbacks = unity("PluginCallbackBridge.InvokeCallback");
        return new JSONObject(callbacks.get(callbacks.size() - 1));
    }

    @Test
    public void registrationIsStoredReusedAndRenewedOnANewAppVersion() throws Exception {
        installPlayServices();
        MeldelixGCMManager._RegisterForGCM(activity, "123456", "cb1");
        idle();
        String id = lastCallback().getString("data");
        assertEquals("cb1", lastCallback().getString("callbackId"));
        assertEquals(id, activity.getSharedPreferences("com.meldelix", Context.MODE_PRIVATE).getString("registration_id", null));

        // The second request returns the stored id under the new callbackId, with no new
        // registration.
        MeldelixGCMManager._RegisterForGCM(activity, "123456", "cb2");
        idle();
        assertEquals("cb2", lastCallback().getString("callbackId"));
        assertEquals(id, lastCallback().getString("data"));

        // Setting appVersion to 0 makes the stored id look stale, so the next request registers
        // again and returns a different id.
        activity.getSharedPreferences("com.meldelix", Context.MODE_PRIVATE).edit().putInt("appVersion", 0).commit();
        MeldelixGCMManager._RegisterForGCM(activity, "123456", "cb3");
        idle();
        assertNotEquals(id, lastCallback().getString("data"));
        // Three requests give exactly three callbacks, so each request is answered once.
        assertEquals(3, unity("PluginCallbackBridge.InvokeCallback").size());
    }

    @Test
    public void registrationErrorsReachUnity() throws Exception {
        MeldelixGCMManager._RegisterForGCM(activity, "123456", "cb1");
        idle();
        assertEquals("You cannot register for GCM since the device is not supported", lastCallback().getString("error"));
        assertFalse(lastCallback().has("data"));

        installPlayServices();
        // With the device supported, the sender not-a-project comes back as an error text that
        // ends in INVALID_SENDER.
        MeldelixGCMManager._RegisterForGCM(activity, "not-a-project", "cb2");
        idle();
        assertEquals("cb2", lastCallback().getString("callbackId"));
        assertEquals("Error while registering for GCM: INVALID_SENDER", lastCallback().getString("error"));
    }

    /** GCM delivers a message: the manifest receiver starts the service, which handles it. */
    public static void push(Intent extras) throws Exception {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
    }

    @Test
    public void pushIsPostedOnlyWhileTheGameIsNotVisible() throws Exception {
        String payload = "{\"title\":\"Raid\",\"android\":{\"alert\":\"Your crew is back\"}}";
        push(new Intent().putExtra("payload", payload));
        // While the activity is resumed, the push is consumed and nothing is shown.
        assertTrue(shown().isEmpty());

        controller.pause();
        push(new Intent().putExtra("payload", payload));
        // The wake lock taken by the wakeful receiver is released once the service finishes.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = shown().get(0);
        assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crew is back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", "com.meldelix"), n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
        // The tap extra is a string form of the push extras, so it contains payload=<json> with
        // the pushed text.
        assertTrue(tap.getStringExtra("gcm").contains("payload=" + payload));
    }

    @Test
    public void pushVariantsAndTwoTappedPushes() throws Exception {
        controller.pause();
        // A title without an alert, and alerts in send_error or deleted_messages messages, all
        // post nothing.
        push(new Intent().putExtra("payload", "{\"title\":\"Raid\"}"));
        push(new Intent().putExtra("payload", "{\"android\":{\"alert\":\"a\"}}").putExtra("message_type", "send_error"));
        push(new Intent().putExtra("payload", "{\"android\":{\"alert\":\"a\"}}").putExtra("message_type", "deleted_messages"));
        assertTrue(shown().isEmpty());

        push(new Intent().putExtra("payload", "{\"android\":{\"alert\":\"first\"}}"));
        Thread.sleep(5);
        // The two pushes must stay two separate notifications, each with its own tap extra, as
        // checked below.
        push(new Intent().putExtra("payload", "{\"android\":{\"alert\":\"second\"}}"));
        List<String> taps = new ArrayList<>();
        for (Notification n : shown()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            // Each posted notification has a non-empty title that differs from its text, even
            // though these payloads carry no title.
            assertFalse(title == null || title.isEmpty() || title.equals(n.extras.getString(Notification.EXTRA_TEXT)));
            // Each entry pairs the text with whether that notification's gcm extra contains it, so
            // a tap carrying the other push's data would show false.
            taps.add(n.extras.getString(Notification.EXTRA_TEXT) + " " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("gcm").contains(n.extras.getString(Notification.EXTRA_TEXT)));
        }
        // Sorting removes any dependence on the order in which notifications are returned.
        taps.sort(null);
        assertEquals(Arrays.asList("first true", "second true"), taps);
    }
}
