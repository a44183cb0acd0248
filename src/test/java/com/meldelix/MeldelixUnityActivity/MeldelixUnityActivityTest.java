package com.meldelix.MeldelixUnityActivity;

import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {

    @Test
    public void appStartsAndDeepLinkReachesUnity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeldelixUnityApplication);
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("meldelix://reward?id=7"));
        ActivityController<MeldelixUnityActivity> controller = Robolectric.buildActivity(MeldelixUnityActivity.class, launch).setup();
        MeldelixUnityActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(MeldelixUnityActivity.isActivelyVisible());
        assertEquals(Collections.singletonList("meldelix://reward?id=7"), unity("DeepLinkNativeHandler.HandleUri"));
        assertEquals("meldelix://reward?id=7", activity.getSharedPreferences("com.meldelix", Context.MODE_PRIVATE).getString("ReceiveLaunchData", null));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("meldelix://warm")));
        assertEquals(Arrays.asList("meldelix://reward?id=7", "meldelix://warm"), unity("DeepLinkNativeHandler.HandleUri"));
        controller.pause();
        assertFalse(MeldelixUnityActivity.isActivelyVisible());
    }
}
