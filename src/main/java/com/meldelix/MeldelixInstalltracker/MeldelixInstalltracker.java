/*
 * Collects device identifiers and app metadata and hands them to Unity's
 * MeldelixUnityCallbacks.HandleCallbacks as JSON. Each reply carries the caller's callbackKey and
 * a response map. GetAndroidId sends only the Android ID. _GetDefaultArgsFromNativeCode builds the
 * full set: the telephony device ID falls back to the hardware serial and then to the Android ID,
 * and an empty Android ID falls back to a salted SHA-1 of the Wi-Fi MAC. Both public methods do
 * their work inside a Runnable posted to the activity's UI thread. The helpers are static and
 * share only the class constants.
 */
package com.meldelix.MeldelixInstalltracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

/**
 * Gathers device identifiers and app info and sends them to MeldelixUnityCallbacks.HandleCallbacks as
 * JSON of the form {"callbackKey":..., "response":{...}}.
 */
public class MeldelixInstalltracker {
    private static final String    	TAG = "MeldelixInstalltracker"; 
    
    /**
     * Appended to the MAC address before hashing in getSaltedMac. Changing it changes every
     * salted-MAC identifier this class reports.
     */
    private static final String 	CASPER_SALT	= "CASPER_SALT_PLACEHOLDER";
    
    /**
     * These must match the receiving Unity object and method, because every reply from this class
     * is addressed to exactly this pair.
     */
    private static final String mUnityObject	= "MeldelixUnityCallbacks";
    private static final String mUnityMethod	= "HandleCallbacks";
    
    /**
     * Replies with the Android ID under response.data. The callbackKey is echoed back so the Unity
     * side can pair the reply with its request.
     */
    public static void GetAndroidId(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.d(TAG,  "GetAndroidId called!!!" );
            	String android_id = Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            	
            	Log.d(TAG, "*****AndroidId is: " + android_id);
            	
            	Map<String, Object> message	= new HashMap<String, Object>();
       		 	message.put("callbackKey", callbackKey);

       		 	Map<String, Object> response	= new HashMap<String, Object>();
       		 	response.put("data", android_id);
       		 	
	       		message.put("response", response);
	       		
	       		// Serializing with the HashMap type lets Gson write the nested response map as a
	       		// JSON object, giving {"callbackKey":...,"response":{"data":...}}.
	       		Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
	       		
	       		UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, new Gson().toJson(message, type));
            }});
    }
    /**
     * Builds the full identifier payload for Unity on the UI thread. If no Android ID and no MAC
     * can be read, it logs an error and sends nothing, so that callbackKey never gets a reply.
     */
    public static void _GetDefaultArgsFromNativeCode(final Activity activity, final String callbackKey) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Log.d(TAG,  "_GetDefaultArgsFromNativeCode called!!!" );
            	
            	Context context = activity.getApplicationContext();
       		 	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
       		 	String carrierName	= tm.getNetworkOperatorName();
       		 	String	imei	= null;
       		 	try {
       		 		imei	= tm.getDeviceId();
       		 	} catch (SecurityException e) {
       		 		// Without READ_PHONE_STATE, and always from Android 10 on, there is no IMEI.
       		 		Log.w(TAG, "No access to the IMEI", e);
       		 	}
       		 	String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
       		 
		 		// getRawDeviceId reads the IMEI again, and the serial on API 9+. If both are
		 		// empty, deviceId falls back to the Android ID. For example, on a device with no
		 		// phone and an empty serial, deviceId equals androidId.
		 		String deviceID = getRawDeviceId(context);
		 		if (TextUtils.isEmpty(deviceID)) {
		 			deviceID	= devId;
		 		}

		 		// Only an empty Android ID triggers this. The androidId and odin1 fields are then
		 		// built from the salted MAC hash instead of the real Android ID.
		 		if ( TextUtils.isEmpty(devId) ) {
		 			devId	= getSaltedMac( context );
		 		}
				if (TextUtils.isEmpty(devId)) {
					// Failed to get a valid device id
					Log.e(TAG, "No valid device unique identifier found!");
				} else {
					// getZDID returns the Android ID on API 9+. Empty results become "" so that
					// snuId and zDID are always sent as strings.
					String ZDID	= getZDID(context);
					
					if (TextUtils.isEmpty(ZDID)) {
						ZDID	= "";
					}

					Map<String, Object> message	= new HashMap<String, Object>();
		       		 message.put("callbackKey", callbackKey);

		       		 
		       		// The response map is attached only after every field is filled. Any
		       		// exception, such as a failed package lookup, therefore sends responseError
		       		// with no partial response.
		       		try {
           		 	Map<String, Object> response	= new HashMap<String, Object>();
       		 	
	           		 	PackageInfo	pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
						// String.valueOf turns a null versionName into the text "null" instead of
						// a null value.
						String appVersion = String.valueOf(pi.versionName);
						String bundleID	= context.getApplicationInfo().packageName;
						String referralString	= ReferralReceiver.getReferralString(context);
						
						response.put("snuId", ZDID); // There is no zid, so zid = zdid
						response.put("zDID", ZDID);
						response.put("bundleId", bundleID);
						response.put("appVersion", appVersion);
						response.put("deviceName", Build.MODEL);
						response.put("deviceVersion", Build.VERSION.RELEASE);
						response.put("mobileCarrier", carrierName);
						response.put("deviceId", deviceID);
						response.put("imei", imei);
						// The SHA-1 of devId as 40 lowercase hex characters. It is null only if
						// hashing is unavailable.
						response.put("odin1", getSHA1(devId));
						response.put("macId", getMacAddress(context));
						response.put("androidId", devId);
						response.put("installReferrer", referralString);
				 		
			        	message.put("response", response);
		       		 
		       		} catch (Exception e) {
		       			e.printStackTrace();
		       		 	message.put("responseError", e.getMessage());
		       		}

		       		 Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
		       		 String jsonData =	new Gson().toJson(message, type);
		       		 Log.d(TAG,  "******sending back the _GetDefaultArgsFromNativeCode in android: " + jsonData);
		       		 UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, jsonData);
				}
            }});
    }
    
    /**
     * Writes each byte as two lowercase hex digits. Negative bytes are formatted as unsigned, so
     * {0x0A, -1} becomes "0aff".
     */
    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
    /**
     * Any failure, including a missing Wi-Fi service or a thrown error, yields null rather than
     * propagating.
     */
    private static String getMacAddress(Context context) {
        String macId = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    macId = wifiInfo.getMacAddress();
                }
            }
        }
        catch (Throwable t) {
            Log.w(TAG, "Error getting wifi mac address", t);
        }
        return macId;
    }
    
    /**
     * Returns the telephony device ID. If that is empty or access is denied, on API 9+ it returns
     * Build.SERIAL instead, which may itself be empty.
     */
    @SuppressLint("NewApi")
    private static String getRawDeviceId(Context context)
    {
         String id	= null;
         
         TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
         try {
             id = tm.getDeviceId();
         } catch (SecurityException e) {
             Log.w(TAG, "No access to the IMEI", e);
         }
         Log.d(TAG, "TelephonyManager: deviceID - {0}, " + id);
         
         // Try getting serial number of 2.3+ phones
         if(TextUtils.isEmpty(id) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
             Log.d(TAG, "Trying to get serial of 2.3+ device...");
             id = Build.SERIAL;
             Log.d(TAG, "SERIAL: deviceID - {0}," + id);
         }
         return id;
    }
    
    /**
     * Returns null for null or empty input, and when no SHA1 digest exists. Bytes come from the
     * platform default charset, so the hash depends on that encoding.
     */
    private static String getSHA1(String deviceID) {
        String result = null;
        if(!TextUtils.isEmpty(deviceID)) {
            MessageDigest digest = null;
            
            try {
                digest = MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Error instantiating SHA1", e);
            }

            if (digest != null) {
                digest.update(deviceID.getBytes());
                result = byteArray2Hex(digest.digest());
            }
        }
        return result;
    }
    
    /**
     * Returns null when no MAC is available. Otherwise it returns the SHA-1 hex of the MAC with
     * the salt appended.
     */
    private static String getSaltedMac( Context context ) {
    	String MAC_ID = getMacAddress(context);
    	if (TextUtils.isEmpty(MAC_ID)) {
    		return null;
    	}
    	MAC_ID += CASPER_SALT;
    	return getSHA1(MAC_ID);
    }
    
    /**
     * ZDID starts null, so the Android ID branch is taken on API 9 and later. Only older versions
     * use the salted MAC.
     */
    private static String getZDID( Context context ) {
		String ZDID = null; 
        
		if(TextUtils.isEmpty(ZDID) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Log.d(TAG, "Trying to get android id of 2.3+ device...");
            
            ZDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAG, "ZID: android id - {0}," + ZDID);
        } else {
        	ZDID = getSaltedMac( context );
        }
		   
        return ZDID;
    }
}
