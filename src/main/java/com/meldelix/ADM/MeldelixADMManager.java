/*
 * Starts ADM registration from an Activity on the UI thread and reports the outcome to Unity as
 * Gson-built JSON. _RegisterForADM stores the caller's key in shared static state, then does one
 * of three things: replies at once with an existing registration id, starts asynchronous
 * registration, or replies that ADM is unavailable. sendRegistrationId and sendRegistrationError
 * also serve MeldelixADMIntentService when asynchronous registration finishes. Both read the
 * stored key, so if _RegisterForADM has not run first, their replies carry a null key.
 */
package com.meldelix.ADM;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridges ADM registration to Unity. Every result is sent as JSON to HandleCallbacks on the
 * MeldelixUnityCallbacks object, tagged with the callback key from the latest registration request.
 */
public class MeldelixADMManager 
{
    private static final String TAG = "MeldelixADM";
    /**
     * Built once, with the first activity passed in, and reused by later calls.
     */
    private static ADM adm = null;
    private static final String mUnityObject = "MeldelixUnityCallbacks";
    private static final String mUnityMethod = "HandleCallbacks";
    /**
     * Overwritten by each _RegisterForADM call, so an asynchronous result always carries the most
     * recent key.
     */
    private static String registerCallbackKey = null; 

	public static void _RegisterForADM(final Activity activity, final String callbackKey) 
	{
        activity.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
            	Log.d(TAG, "******Calling _RegisterForADM");
            	boolean admPresent = false;
            	try {
            		// If the ADM library is absent at runtime, this throws before the key is
            		// stored; the catch below then leaves admPresent false.
            		Class.forName("com.amazon.device.messaging.ADM");
					registerCallbackKey = callbackKey;
					if (adm == null) 
					{
					    adm = new ADM(activity);
					}
					
					// An unsupported device throws nothing but also leaves admPresent false, so it
					// gets the same error reply.
					if (adm.isSupported()) 
					{
					    final String registrationId = adm.getRegistrationId();
					   
					    // A null id means the device has none yet. The result arrives later
					    // through MeldelixADMIntentService.onRegistered or onRegistrationError.
					    if (registrationId == null) //start the registration process
					    {
					    	Log.d(TAG, "Start ADM Register"); 
					        adm.startRegister();		        
					    }
					    else  //send the existing registration id back
					    {
					    	Log.d(TAG, "ADM already have Registration Id :" + registrationId);
					        sendRegistrationId(registrationId);
					    }
					    admPresent = true;
					} 
				} catch (Exception e) 
				{
					Log.e(TAG, "ADM register failed");
					e.printStackTrace();
			    }
            	
            	if (!admPresent)
				{
					Log.d(TAG, "You cannot register for ADM since the device is not supported");
				    // Uses the callbackKey parameter rather than the field, because the field is
				    // not set when Class.forName fails.
				    Map<String, Object> map = new HashMap<String, Object>();
				    map.put("callbackKey", callbackKey);
				    map.put("responseError", "You cannot register for ADM since the device is not supported");
			        Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
					String responseString = new Gson().toJson(map,type);
					Log.d(TAG, "******sending back the registrationId after registering with ADM: " + responseString);
				    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
				}
            }
        });  
	
    }
	
	 /**
	  * The reply has the shape {"callbackKey":"k1","responseError":"..."}, with the error at top
	  * level.
	  */
	 public static void sendRegistrationError(String error) {
		    Map<String, Object> map = new HashMap<String, Object>();
				    map.put("callbackKey", registerCallbackKey);
				    map.put("responseError", error);
		    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
		    String responseString = new Gson().toJson(map,type);
		    Log.d(TAG, "******sending back the registration error after registering with ADM: " + responseString);
		    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
		}
	
	 /**
	  * The id is nested one level down, as in
	  * {"callbackKey":"k1","response":{"deviceToken":"abc","transport":"ADM"}}.
	  */
	 public static void sendRegistrationId(String registrationId) {
	    	Map<String, Object> map = new HashMap<String, Object>();
	        map.put("callbackKey", registerCallbackKey);
	        Map<String, Object> resmap = new HashMap<String, Object>();
	        resmap.put("deviceToken", registrationId);
	        resmap.put("transport", "ADM");
	        map.put("response", resmap);
	        Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
			String responseString = new Gson().toJson(map,type);

			Log.d(TAG, "******sending back the registrationId after registering with ADM: " + responseString);
		    UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
	}

}
