/*
 * Connects an Android activity that hosts the Unity player to the game, passing platform events in
 * as UnitySendMessage calls. Lifecycle callbacks run the static methods listed in named
 * string-array resources through MeldelixUnityUtils.invokeConfigsHelper. onStart and onNewIntent
 * both pass an intent to sendLaunchData, which saves any data URI to shared preferences and also
 * sends it to the game. onNewIntent also forwards the "gcm" and "userInfo" extras as push and
 * local notification strings. Activity results go to the superclass and then to statically
 * registered listeners, and permission results are sent to the game as a hand-built JSON string.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MeldelixUnityActivity extends UnityPlayerActivity {

	private static final String TAG = "MeldelixUnityActivity";
	
	public static final String GCM_KEY_FOR_IDENTIFICATION = "gcm";
	private static final String USER_INFO = "userInfo";
	private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
	private static final String GAME_METHOD_PUSHNOTIFICATION = "ReceivePushNotification";
	private static final String GAME_METHOD_LOCALNOTIFICATION = "ReceiveLocalNotification";
	private static final String GAME_OBJECT_PERMISSION = "MeldelixPermissionsObject";
	private static final String DEEP_LINK_OBJECT = "DeepLinkNativeHandler";
	private static final String DEEP_LINK_METHOD = "HandleUri";

	/**
	 * Static, so it is shared by every instance: onResume sets it true and onPause sets it false,
	 * so it is true only between those two callbacks.
	 */
	private static boolean activelyVisible = false;

	public static boolean isActivelyVisible() {
		return activelyVisible;
	}

	public interface Listener {
		void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity meldelixActivity);
	}

	/**
	 * Process-wide and static: registerListener appends with no duplicate check, so a listener
	 * registered twice is notified twice, and no removal path exists here.
	 */
	private static List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * 
	 * Other components can use this method to register for onActivityResult
	 * notifications
	 * */
	public static void registerListener(Listener listener) {
		listeners.add(listener);
	}

	private void notifyOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Listeners run in registration order, and an exception from one is logged without
		// stopping the ones after it.
		Iterator<Listener> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			Listener listener = listenerIterator.next();
			try {
				listener.onNotify(requestCode, resultCode, data, this); 
			} catch (Exception e) {
		    	if ((e != null) && (e.getMessage() != null)) {
		    		Log.e(TAG, e.getMessage());
		    	} 
		    	else {
		    		Log.e(TAG, "listener.onNotify failed");
		    	}
		    }
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().clearFlags(
			    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);	/* do not show this activity over the lock screen */
				
		// Runs the static methods named in the "activity_oncreate_list" array resource, if that
		// resource exists; invokeConfigs gives the entry format.
		MeldelixUnityUtils.invokeConfigsHelper(MeldelixUnityActivity.this, "activity_oncreate_list", "array");
		Log.d(TAG, "onCreate called!");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MeldelixUnityUtils.invokeConfigsHelper(MeldelixUnityActivity.this, "activity_onstart_list", "array");
		// sending deep link data for cold start
		sendLaunchData(getIntent());
	}
	@Override 
	public void onResume() {
		super.onResume();
		activelyVisible = true;
		MeldelixUnityUtils.invokeConfigsHelper(MeldelixUnityActivity.this, "activity_onresume_list", "array");
		Log.d(TAG, "onResume called!");
	}
	@Override
	public void onPause() {
		super.onPause();
		activelyVisible = false;
	}
	@Override
	public void onStop() {
		super.onStop();
		MeldelixUnityUtils.invokeConfigsHelper(MeldelixUnityActivity.this, "activity_onstop_list", "array");
	}

	/**
	 * Always call onActivityResult on UnityPlayerActivity first,
	 * then notify our listeners that we got a response.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The superclass sees the result before the listeners; an exception from either is
			// caught and only logged.
			super.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "onCreate onActivityResult invoked requestCode "+ requestCode + " resultCode " + resultCode);
			notifyOnActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
	    	if ((e != null) && (e.getMessage() != null)) {
	    		Log.e(TAG, e.getMessage());
	    	} 
	    	else {
	    		Log.e(TAG, "onCreate onActivityResult failed");
	    	}
	    }
	}
	
	/**
	 * 
	 * Forwards deep link data and push or local notification payloads
	 * carried by the new intent to the game.
	 * */
	@Override
	public void onNewIntent(Intent intent) {
		try {
			Log.d(TAG, "MeldelixUnityActivity onNewIntent");
			// Replaces the stored intent, so later getIntent calls, including the one in onStart,
			// return this intent.
			setIntent(intent);
			// sending deep link data for warm start
			sendLaunchData(intent);
			Bundle extras = intent.getExtras();

			if (extras != null) {
				Log.d(TAG, "Received extras in MeldelixUnityActivity: " + extras.toString());
				if (extras != null && extras.containsKey(GCM_KEY_FOR_IDENTIFICATION)) {
					Log.d(TAG,"*******MeldelixUnityActivity got a GCM");
					// A value under "gcm" that is not a String makes this cast throw; the outer
					// catch logs it, and the userInfo check below is then skipped.
					String gcmObjectJsonString = (String) extras.get(GCM_KEY_FOR_IDENTIFICATION);
					UnityPlayer.UnitySendMessage(GAME_OBJECT,GAME_METHOD_PUSHNOTIFICATION, gcmObjectJsonString);
				}
				
				if (extras != null && extras.containsKey(USER_INFO)) {
					Log.d(TAG,"*******MeldelixUnityActivity got a localnotification");
					// Bundle.getString returns null when the stored value is not a String, so the
					// game may receive a null message.
					String moduleObjectJsonString = extras.getString(USER_INFO);
					UnityPlayer.UnitySendMessage(GAME_OBJECT,GAME_METHOD_LOCALNOTIFICATION, moduleObjectJsonString);
				}
			}
		} catch (Exception e) {
			Log.d(TAG,e.toString() + e.getMessage());
		}

	}
	/**
	 * Does nothing unless the intent carries a data URI; otherwise the URI is saved under
	 * "ReceiveLaunchData" in a private preferences file named after the package, and the same
	 * string is sent to DeepLinkNativeHandler.HandleUri.
	 */
	public void sendLaunchData(Intent intent){
		// get data in launched intent with data URI on cold or warm start
		if (intent != null && intent.getData() != null) {
			Uri launchUri = intent.getData();
			Log.d(TAG, "*******MeldelixUnityActivity getData is valid and store in player preference - " + launchUri.toString());
			
			// store launch Uri in preferences for the game to read on startup
			SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), MeldelixUnityActivity.MODE_PRIVATE);
		    SharedPreferences.Editor editor = preferences.edit();
		    editor.putString("ReceiveLaunchData", launchUri.toString());
		    // commit writes synchronously, so the value is persisted before the game is messaged.
		    editor.commit();
		    
		    // propagates it to the game in case it is already running
		    UnityPlayer.UnitySendMessage(DEEP_LINK_OBJECT, DEEP_LINK_METHOD, launchUri.toString());
		    
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult");
		try {
			// Example: requestCode 5, permissions {"a","b"} and grantResults {0,-1} produce
			// {"requestCode":5,"permissions":["a","b"],"grantResults":["0","-1"]}, so the grant
			// codes reach the game as quoted strings.
			String send = "{" +
						"\"requestCode\":" + requestCode + "," +
						"\"permissions\":["; 
			int i;
			for (i = 0; i < permissions.length; i++) {
				send += "\"" + permissions[i] + "\"";
				// A comma goes only between elements, so an empty array becomes [].
				if (i != permissions.length - 1) { 
					send += ",";				
				}				
			}
			
			send += "]," +
					"\"grantResults\":[";
			
			for (i = 0; i < grantResults.length; i++) {
				send += "\"" + grantResults[i] + "\"";
				if (i != grantResults.length - 1) { 
					send += ",";				
				}			
			}
			send += "]}";
			
			Log.d(TAG, "onRequestPermissionsResult " + send);
			UnityPlayer.UnitySendMessage(GAME_OBJECT_PERMISSION, "OnRequestPermissionsResult", send);
			
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred during onRequestPermissionsResult", e);
			// On failure the game is still called, but with an empty string instead of JSON.
			UnityPlayer.UnitySendMessage(GAME_OBJECT_PERMISSION, "OnRequestPermissionsResult", "");
		}
	}

}
