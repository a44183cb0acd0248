/*
 * Checks how the Unity host activity and its utilities pass Android events on to Unity: deep
 * links, notification extras, activity results to listeners, permission results, and reflective
 * config hooks. Each test builds the activity with Robolectric and drives one kind of event. It
 * then compares the messages recorded for a Unity object and method, in the order they were sent.
 */
package com.meldelix.MeldelixUnityActivity;

import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {

    @Test
    public void appStartsAndDeepLinkReachesUnity() {
        // setup() runs create, start and resume, after which the activity is
        // UnityPlayer.currentActivity and counts as actively visible.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeldelixUnityApplication);
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("meldelix://reward?id=7"));
        ActivityController<MeldelixUnityActivity> controller = Robolectric.buildActivity(MeldelixUnityActivity.class, launch).setup();
        MeldelixUnityActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(MeldelixUnityActivity.isActivelyVisible());
        assertEquals(Collections.singletonList("meldelix://reward?id=7"), unity("DeepLinkNativeHandler.HandleUri"));
        // The launch URI is also saved under ReceiveLaunchData in the com.meldelix preferences.
        assertEquals("meldelix://reward?id=7", activity.getSharedPreferences("com.meldelix", Context.MODE_PRIVATE).getString("ReceiveLaunchData", null));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("meldelix://warm")));
        assertEquals(Arrays.asList("meldelix://reward?id=7", "meldelix://warm"), unity("DeepLinkNativeHandler.HandleUri"));
        controller.pause();
        assertFalse(MeldelixUnityActivity.isActivelyVisible());
    }

    @Test
    public void notificationTapsReachUnity() {
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        // A gcm extra goes to ReceivePushNotification and a userInfo extra goes to
        // ReceiveLocalNotification, each as its raw string. An intent with neither extra and no
        // data sends nothing, not even a deep link.
        activity.onNewIntent(new Intent().putExtra("gcm", "Bundle[{payload={}}]"));
        activity.onNewIntent(new Intent().putExtra("userInfo", "{\"level\":3}"));
        activity.onNewIntent(new Intent());

        assertEquals(Collections.singletonList("Bundle[{payload={}}]"), unity("MeldelixUnityCallbacks.ReceivePushNotification"));
        assertEquals(Collections.singletonList("{\"level\":3}"), unity("MeldelixUnityCallbacks.ReceiveLocalNotification"));
        assertTrue(unity("DeepLinkNativeHandler.HandleUri").isEmpty());
    }

    @Test
    public void activityResultReachesEveryListenerPastOneThatThrows() {
        final List<Integer> results = new ArrayList<>();
        // Listeners are static and are registered before the activity exists. The first throws,
        // yet the second still records 7 * 100 + 1 = 701.
        MeldelixUnityActivity.registerListener((requestCode, resultCode, data, activity) -> {
            throw new IllegalStateException("listener failed");
        });
        MeldelixUnityActivity.registerListener((requestCode, resultCode, data, activity) -> results.add(requestCode * 100 + resultCode));
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();

        activity.onActivityResult(7, 1, new Intent());
        assertEquals(Collections.singletonList(701), results);
    }

    @Test
    public void permissionResultsReachUnityAsJson() {
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        // Each call gives one JSON message in which grant results become strings, so 0 and -1 turn
        // into "0" and "-1". Empty arrays still produce a message with empty lists.
        activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE"}, new int[] {0, -1});
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);

        assertEquals(Arrays.asList(
                "{\"requestCode\":7,\"permissions\":[\"android.permission.CAMERA\",\"android.permission.READ_PHONE_STATE\"],\"grantResults\":[\"0\",\"-1\"]}",
                "{\"requestCode\":8,\"permissions\":[],\"grantResults\":[]}"),
                unity("MeldelixPermissionsObject.OnRequestPermissionsResult"));
    }

    /**
     * Collects the hooks that invokeConfigs ran. The list is static, so the test clears it before
     * use.
     */
    static final List<String> hooked = new ArrayList<>();

    public static void plainHook() {
        hooked.add("plain");
    }

    public static void contextHook(Context context) {
        hooked.add("context " + context.getClass().getSimpleName());
    }

    public static void applicationHook(Application application) {
        hooked.add("application");
    }

    @Test
    public void configHooksRunOnlyWhenTheyFit() {
        // Entries take the form class:method, optionally followed by a parameter type. The Context
        // hook receives the activity. The Application hook is not run, because the activity is not
        // an Application. The missing method, the unknown class and the entry with no colon before
        // the method are skipped without throwing, which leaves exactly two entries.
        String hooks = MeldelixUnityActivityTest.class.getName();
        hooked.clear();
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        MeldelixUnityUtils.invokeConfigs(activity, new String[] {
                hooks + ":plainHook",
                hooks + ":contextHook:android.content.Context",
                hooks + ":applicationHook:android.app.Application",
                hooks + ":missingHook",
                "no.such.Hooks:plainHook",
                hooks + "plainHook"});

        assertEquals(Arrays.asList("plain", "context MeldelixUnityActivity"), hooked);
        // isClass is true for an existing class name and false for an unknown one. isKindle
        // follows Build.MANUFACTURER.
        assertTrue(MeldelixUnityUtils.isClass(activity, hooks));
        assertFalse(MeldelixUnityUtils.isClass(activity, "no.such.Hooks"));
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(MeldelixUnityUtils.isKindle());
        ShadowBuild.setManufacturer("Google");
        assertFalse(MeldelixUnityUtils.isKindle());
    }
}
