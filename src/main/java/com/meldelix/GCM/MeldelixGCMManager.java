package com.meldelix.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Static bridge between Unity and GCM registration. Every outcome, success or error, is reported
 * to Unity as a JSON string through PluginCallbackBridge.InvokeCallback.
 */
public class MeldelixGCMManager {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static GoogleCloudMessaging gcm = null;
    private static final String TAG = "MeldelixGCM";
    private static final String mUnityObject = "PluginCallbackBridge";
    private static final String mUnityMethod = "InvokeCallback";

    /**
     * Sends the stored registration ID back to Unity, or registers the application with GCM servers
     * asynchronously if there is none.
     */
    public static void _RegisterForGCM(final Activity activity, final String senderId, final String callbackKey) {
        // registerInBackground creates and executes an AsyncTask, which Android requires on the UI
        // thread. Its onPostExecute callback to Unity then also runs there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "******Calling _RegisterForGCM");
                if (checkPlayServices(activity)) {
                    Log.d(TAG, "******checkPlayServices is available");
                    String registrationId = getRegistrationId(activity);
                    Log.d(TAG, "******registrationId from getRegistrationId in sharedpreferences is: " + registrationId);

                    // An empty ID means nothing is stored, or the stored ID belongs to another
                    // version code. Both cases register again.
                    if (registrationId.isEmpty()) {
                        registerInBackground(activity, senderId, callbackKey);
                    } else {
                        String response = createRegistrationResponse(registrationId, callbackKey, null);
                        Log.d(TAG, "******sending back the registrationId after registering with GCM: " + response);
                        UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, response);
                    }
                } else {
                    // The same callback is sent, with an "error" key and no "data" key.
                    final String error = "You cannot register for GCM since the device is not supported";

                    Log.d(TAG, error);
                    String response = createRegistrationResponse(null, callbackKey, error);
                    Log.d(TAG, "******sending back the registrationId after registering with GCM: " + response);
                    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, response);
                }
            }
        });
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's shared preferences.
     */
    private static void registerInBackground(final Activity activity, final String senderId, final String callbackKey) {
        // Prepare the task wrapper and the task itself
        AsyncTask<Object, Object, Object> registrationTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... processArguments) {
                String registrationId = null;
                String error = null;

                try {
                    // One instance is shared by all calls and created lazily. It is built from the
                    // application context, so it does not hold the activity.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
                    }
                    // register() is a blocking network call, so it has to stay in doInBackground.
                    // On IOException nothing is stored, and the next call tries again.
                    registrationId = gcm.register(senderId);
                    Log.d(TAG, "******registrationId from gcm.register is: " + registrationId);

                    Log.d(TAG, "******storing registrationId in sharedpreferences");
                    storeRegistrationId(activity, registrationId);

                } catch (IOException ex) {
                    error = "Error while registering for GCM: " + ex.getMessage();
                }

                return createRegistrationResponse(registrationId, callbackKey, error);
            }

            @Override
            protected void onPostExecute(Object jsonResponse) {
                String response = (String)jsonResponse;
                Log.d(TAG, "******sending back the registrationId after registering with GCM: " + response);
                UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, response);
            }
        };

        // Launch the task
        registrationTask.execute(activity, senderId, callbackKey);
    }

    /**
     * Checks the device to make sure it has a usable Google Play Services APK and logs the reason if it doesn't.
     */
    private static boolean checkPlayServices(Activity activity) {
        boolean is_supported = false;

        // Only SUCCESS counts as supported. A user-recoverable error is only logged, no resolution
        // dialog is shown, and Unity is told the device is unsupported.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            is_supported = true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "UserrecoverableError in Google Playservices: " + resultCode);
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        }

        return is_supported;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * 
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private static String getRegistrationId(Activity activity) {
        SharedPreferences prefs = getGCMPreferences(activity);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(activity);
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId = "";
            }
        }

        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     * 
     * @param regId registration ID
     */
    private static void storeRegistrationId(Activity activity, String regId) {
        // The ID and the version code are written together, so getRegistrationId can detect an app
        // upgrade. commit() writes synchronously; this runs on the background thread.
        final SharedPreferences prefs = getGCMPreferences(activity);
        int appVersion = getAppVersion(activity);
        Log.i(TAG, "Saving regId: " + regId + " on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Activity activity) {
        /*
         * This preference holds the information for the current app. We are interested only in this package's shared preferences in which the RegistrationId is stored.
         */
        return activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Activity activity) {
        try {
            Context context = activity.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * For example, ("abc", "k1", null) gives {"callbackId":"k1","data":"abc"}, and (null, "k1",
     * "msg") gives {"callbackId":"k1","error":"msg"}. Gson drops null values by default, and
     * HashMap key order is not fixed.
     */
    private static String createRegistrationResponse(String registrationId, String callbackId, String error) {
        Map<String, Object> responseDictionary = new HashMap<String, Object>();
        responseDictionary.put("callbackId", callbackId);

        if (error != null) {
            responseDictionary.put("error", error);
        }

        if (registrationId != null) {
            responseDictionary.put("data", registrationId);
        }

        Type typeObj = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        return new Gson().toJson(responseDictionary, typeObj);
    }
}
