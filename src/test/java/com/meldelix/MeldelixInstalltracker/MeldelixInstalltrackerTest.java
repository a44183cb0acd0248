/*
 * Checks what the install tracker sends to Unity on MeldelixUnityCallbacks.HandleCallbacks. It
 * covers the Android ID alone, and the default arguments built from secure settings, telephony,
 * Wi-Fi and the install referrer broadcast. Each test first stores its inputs in the Robolectric
 * shadows, then calls the tracker with a callback key. It then parses the first recorded message
 * as JSON that holds that key and a response.
 */
package com.meldelix.MeldelixInstalltracker;

import static com.meldelix.Host.idle;
import static com.meldelix.Host.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MeldelixInstalltrackerTest {
    private Application app;
    private Activity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // The permission and the telephony device ID are set before the activity is built, so the
        // tracker finds them on every call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as hex. BigInteger(1, ...) reads the digest as a
     * positive number, and %040x pads it to 40 digits. A digest that starts with byte 0x0a
     * therefore keeps its leading "0a" instead of shrinking to 39 digits.
     */
    private static String sha1(String text) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA1").digest(text.getBytes("UTF-8"))));
    }

    /**
     * Sets a fresh WifiInfo holding this MAC as the Wi-Fi connection; null is used for the case
     * with no MAC.
     */
    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void androidIdReachesUnity() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MeldelixInstalltracker.GetAndroidId(activity, "k1");
        JSONObject message = new JSONObject(unity("MeldelixUnityCallbacks.HandleCallbacks").get(0));
        assertEquals("k1", message.getString("callbackKey"));
        assertEquals("9774d56d682e549c", message.getJSONObject("response").getString("data"));
    }

    @Test
    public void defaultArgsCarryDeviceFieldsAndTheInstallReferrer() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        setMac("aa:bb:cc:dd:ee:ff");
        // Both referrer broadcasts target the app's package. The later one carries an empty
        // referrer, yet installReferrer still reads utm_source=ads, so an empty value does not
        // replace the stored one. idle() after each lets that broadcast be handled first.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.meldelix").putExtra("referrer", "utm_source=ads"));
        idle();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage("com.meldelix").putExtra("referrer", ""));
        idle();

        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k2");
        JSONObject message = new JSONObject(unity("MeldelixUnityCallbacks.HandleCallbacks").get(0));
        JSONObject response = message.getJSONObject("response");
        assertEquals("k2", message.getString("callbackKey"));
        assertEquals("9774d56d682e549c", response.getString("snuId"));
        assertEquals("9774d56d682e549c", response.getString("zDID"));
        assertEquals("9774d56d682e549c", response.getString("androidId"));
        assertEquals("com.meldelix", response.getString("bundleId"));
        assertEquals("1.0", response.getString("appVersion"));
        assertEquals(Build.MODEL, response.getString("deviceName"));
        assertEquals(Build.VERSION.RELEASE, response.getString("deviceVersion"));
        // Only the presence of mobileCarrier is checked, not its value.
        assertTrue(response.has("mobileCarrier"));
        assertEquals("356938035643809", response.getString("deviceId"));
        assertEquals("356938035643809", response.getString("imei"));
        assertEquals(sha1("9774d56d682e549c"), response.getString("odin1"));
        assertEquals("aa:bb:cc:dd:ee:ff", response.getString("macId"));
        assertEquals("utm_source=ads", response.getString("installReferrer"));
    }

    @Test
    public void withoutPhoneStatePermissionTheArgsStillArriveWithoutImei() throws Exception {
        // With the permission withdrawn, imei is left out and deviceId falls back to Build.SERIAL,
        // while the Android ID fields are unchanged.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k5");
        JSONObject response = new JSONObject(unity("MeldelixUnityCallbacks.HandleCallbacks").get(0)).getJSONObject("response");
        assertTrue(!response.has("imei"));
        assertEquals(Build.SERIAL, response.getString("deviceId"));
        assertEquals("9774d56d682e549c", response.getString("androidId"));
    }

    @Test
    public void withoutAndroidIdTheSaltedMacStandsInAndWithNeitherNothingIsSent() throws Exception {
        // With a null Android ID, androidId becomes the SHA-1 of the MAC with a fixed salt
        // appended. odin1 hashes that value again, and zDID is sent empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        setMac("aa:bb:cc:dd:ee:ff");
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k3");
        JSONObject response = new JSONObject(unity("MeldelixUnityCallbacks.HandleCallbacks").get(0)).getJSONObject("response");
        String salted = sha1("aa:bb:cc:dd:ee:ffCASPER_SALT_PLACEHOLDER");
        assertEquals(salted, response.getString("androidId"));
        assertEquals(sha1(salted), response.getString("odin1"));
        assertEquals("", response.getString("zDID"));

        // With neither an Android ID nor a MAC the call sends nothing, so only the k3 message is
        // recorded.
        setMac(null);
        MeldelixInstalltracker._GetDefaultArgsFromNativeCode(activity, "k4");
        assertEquals(1, unity("MeldelixUnityCallbacks.HandleCallbacks").size());
    }
}
