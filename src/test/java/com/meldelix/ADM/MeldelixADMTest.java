/*
 * Robolectric tests of ADM support, driven through a real MeldelixUnityActivity. Registration
 * answers reach Unity as JSON on MeldelixUnityCallbacks.HandleCallbacks, with a callbackKey and
 * either a response or a responseError. Received pushes become notifications only while the
 * activity is paused. Host reads what Unity was sent from the log and runs the service that a
 * broadcast starts.
 */
package com.meldelix.ADM;

import static com.meldelix.Host.deliver;
import static com.meldelix.Host.runNextService;
import static com.meldelix.Host.shown;
import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MeldelixADMTest {
    private Application app;
    private ActivityController<MeldelixUnityActivity> controller;
    private Activity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so it counts as visible
        // until a test pauses it.
        controller = Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Messages come back in send order, so index n is the n-th callback.
     */
    private List<String> callbacks() {
        return unity("MeldelixUnityCallbacks.HandleCallbacks");
    }

    @Test
    public void registrationReachesUnityOnceThenTheKeptIdAndErrors() throws Exception {
        // With this manufacturer, registration really starts; otherDevicesAreNotSupported shows
        // that another value is refused.
        ShadowBuild.setManufacturer("Amazon");
        MeldelixADMManager._RegisterForADM(activity, "k1");
        // The first request starts a service, and running it produces the single callback checked
        // next.
        runNextService();
        assertEquals(1, callbacks().size());
        JSONObject message = new JSONObject(callbacks().get(0));
        assertEquals("k1", message.getString("callbackKey"));
        String token = message.getJSONObject("response").getString("deviceToken");
        assertEquals("ADM", message.getJSONObject("response").getString("transport"));

        // No service is run here: the second request is answered at once with the token kept from
        // the first, under the new key.
        MeldelixADMManager._RegisterForADM(activity, "k2");
        message = new JSONObject(callbacks().get(1));
        assertEquals("k2", message.getString("callbackKey"));
        assertEquals(token, message.getJSONObject("response").getString("deviceToken"));
        assertEquals(2, callbacks().size());

        // A later registration error broadcast is reported under the latest key, k2, so only the
        // most recent callback key is remembered.
        deliver(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        message = new JSONObject(callbacks().get(2));
        assertEquals("k2", message.getString("callbackKey"));
        assertEquals("SERVICE_NOT_AVAILABLE", message.getString("responseError"));
    }

    @Test
    public void otherDevicesAreNotSupported() throws Exception {
        ShadowBuild.setManufacturer("Google");
        // On an unsupported device the answer comes back immediately, with no service run, and
        // carries only the refusal text.
        MeldelixADMManager._RegisterForADM(activity, "k3");
        JSONObject message = new JSONObject(callbacks().get(0));
        assertEquals("k3", message.getString("callbackKey"));
        assertEquals("You cannot register for ADM since the device is not supported", message.getString("responseError"));
    }

    @Test
    public void pushIsPostedWhileTheGameIsNotVisible() throws Exception {
        String payload = "{\"title\":\"Raid\",\"android\":{\"alert\":\"Your crew is back\"}}";
        // While the activity is resumed, the push is handled but nothing is posted.
        deliver(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("payload", payload));
        assertTrue(shown().isEmpty());

        controller.pause();
        // A payload with a title but no android.alert posts nothing, even while paused.
        deliver(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("payload", "{\"title\":\"Raid\"}"));
        assertTrue(shown().isEmpty());
        deliver(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("payload", payload));
        Notification n = shown().get(0);
        assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crew is back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", "com.meldelix"), n.getSmallIcon().getResId());
        // A tap reopens MeldelixUnityActivity, and its gcm extra is a string that contains
        // payload=<json> with the pushed text.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("gcm").contains("payload=" + payload));
        assertFalse(MeldelixUnityActivity.isActivelyVisible());
    }
}
