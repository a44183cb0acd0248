/*
 * Sets the values the install tracker reads, launches the activity, then calls the tracker,
 * keyboard, GCM, ADM and Amazon billing entry points in turn. The billing stub answers by posting
 * to the main looper, so Host.idle() must run before the log is read, or those answers would be
 * missing. Messages are taken from Robolectric's log under the tag Unity.
 */
package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.meldelix.ADM.MeldelixADMManager;
import com.meldelix.GCM.MeldelixGCMManager;
import com.meldelix.MeldelixInstalltracker.MeldelixInstalltracker;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.mars.MarsInputLanguage;
import com.meldelix.payments.AmazonBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not a test: Android (Robolectric) launches MeldelixUnityActivity with a deep
 * link, a Unity script makes its bridge calls, and every message Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {

    @Test
    public void start() {
        // Set before the activity is built so the tracker calls find a permission and an Android
        // ID.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Activity activity = Robolectric.buildActivity(MeldelixUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("meldelix://reward?id=7"))).setup().get();

        MeldelixInstalltracker.GetAndroidId(activity, "androidId");
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "defaultArgs");
        MarsInputLanguage.StartListeningKeyboardChange(activity, "keyboard");
        // Once delivered, this broadcast triggers the keyboard callback registered just above.
        activity.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
        MeldelixGCMManager._RegisterForGCM(activity, "123456", "gcm");
        MeldelixADMManager._RegisterForADM(activity, "adm");
        AmazonBillingService billing = new AmazonBillingService("Store");
        billing.bindService();
        billing.purchase("{\"product_id\":\"gems_100\"}");
        Host.idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity <- " + item.msg);
        }
    }
}
