/*
 * Checks the push notification bridge: GCM and ADM registration, the registration broadcast
 * reaching the listener, and forwarding the payload of a tapped push that started the app. Replies
 * are read back from the NativeNotificationListener Unity object. MeldelixGCMTest helpers install
 * Play Services and deliver pushes.
 */
package com.meldelix.PushNotifications;

import static com.meldelix.Host.deliver;
import static com.meldelix.Host.idle;
import static com.meldelix.Host.shown;
import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.meldelix.GCM.MeldelixGCMTest;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPluginTest {
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void registerReportsSuccessOrFailureAndAdmStartsRegistration() throws Exception {
        // Without Play Services the GCM registration fails at once; after installPlayServices the
        // same call reports one success.
        NotificationsPluginUnityBridge.register(app, "123456", "GCM");
        assertEquals(Collections.singletonList("No valid Google Play Services APK found."), unity("NativeNotificationListener.RegistrationFailed"));

        MeldelixGCMTest.installPlayServices();
        NotificationsPluginUnityBridge.register(app, "123456", "GCM");
        assertEquals(1, unity("NativeNotificationListener.RegistrationSucceeded").size());

        // ADM registration goes through a started service: after idle() the next started service
        // is the ADM intent service, carrying a registration_id extra.
        NotificationsPluginUnityBridge.register(app, "ADM");
        idle();
        Intent admRegistration = shadowOf(app).peekNextStartedService();
        assertEquals("com.meldelix.ADM.MeldelixADMIntentService", admRegistration.getComponent().getClassName());
        assertTrue(admRegistration.hasExtra("registration_id"));
    }

    @Test
    public void registrationBroadcastReachesTheListener() throws Exception {
        // Even with provider none, the listener gets the broadcasts. One with a registration_id
        // reports success with that ID, and one without reports the GCM error.
        NotificationsPluginUnityBridge.register(app, "none");
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION"));

        assertEquals(Collections.singletonList("reg-42"), unity("NativeNotificationListener.RegistrationSucceeded"));
        assertEquals(Collections.singletonList("Error retrieving registration id for GCM."), unity("NativeNotificationListener.RegistrationFailed"));
    }

    @Test
    public void appStartedFromATappedPushForwardsItsPayload() throws Exception {
        String payload = "{\"title\":\"Raid\",\"android\":{\"alert\":\"Your crew is back\"}}";
        // The activity is paused so none is actively visible when the push arrives. The shown
        // notification's content intent then starts the app from the push. The later launch with a
        // payload that is not valid JSON adds nothing, so only the first payload is forwarded.
        Robolectric.buildActivity(MeldelixUnityActivity.class).setup().pause();
        MeldelixGCMTest.push(new Intent().putExtra("payload", payload));
        Intent tap = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MeldelixUnityActivity.class, tap).setup();
        Robolectric.buildActivity(MeldelixUnityActivity.class, new Intent().putExtra("payload", "{not json")).setup();

        NotificationsPluginUnityBridge.checkIfAppStartedByNotification();
        assertEquals(Collections.singletonList(payload), unity("NativeNotificationListener.AppStartedByPushNotification"));
    }
}
