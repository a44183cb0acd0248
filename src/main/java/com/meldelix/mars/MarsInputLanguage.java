/*
 * Reports the locale of the current keyboard input method subtype to Unity, either on request or
 * whenever the system broadcasts an input method change. StartListeningKeyboardChange registers
 * one receiver and remembers a single callback id in static fields; the receiver reads the locale
 * through GetInputLanguage and sends it with that id to a Unity bridge object as a JSON string.
 * StopListeningKeyboardChange unregisters from the activity it is given and clears both fields, so
 * it should get the same activity that start was given.
 */
package com.meldelix.mars;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.unity3d.player.UnityPlayer;

public class MarsInputLanguage {
	/**
	 * Shared by start and stop; a non-null value means a receiver is currently registered.
	 */
	private static InputMethodChangeReceiver _inputMethodReceiver;
	private static String _callbackId = null;

	/**
	 * Starts from an empty string, so any failure, such as there being no current subtype, returns
	 * "" instead of throwing; otherwise it returns the subtype's locale string.
	 */
	public static String GetInputLanguage(Activity unityActivity) {
		String s = "";
		try {
			InputMethodManager imm = (InputMethodManager) unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();
			s=ims.getLocale();
		} catch (Exception e) {
		}
		
		return s;
	}

	public static void StartListeningKeyboardChange(Activity activity, String callbackId) {
		try {
			// Only the first call registers; a later call with a different callbackId is ignored
			// until StopListeningKeyboardChange clears the receiver.
			if (MarsInputLanguage._inputMethodReceiver == null) {
				MarsInputLanguage._callbackId = callbackId;
				MarsInputLanguage._inputMethodReceiver = new InputMethodChangeReceiver();
				activity.registerReceiver(_inputMethodReceiver, new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED"));
			}
		} catch (Exception e) {
		}
	}
	
	public static void StopListeningKeyboardChange(Activity activity) {
		try {
			if (MarsInputLanguage._inputMethodReceiver != null) {
				activity.unregisterReceiver(_inputMethodReceiver);
				MarsInputLanguage._inputMethodReceiver = null;
				MarsInputLanguage._callbackId = null;
			}
		} catch (Exception e) {
		}
	}
	
	public static class InputMethodChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.INPUT_METHOD_CHANGED")) {
				// Queries the input method through Unity's current activity, not through the
				// context the broadcast was delivered to.
				final Activity unityActivity = UnityPlayer.currentActivity;
				if (unityActivity != null ) {
					String keyboardLanguage = GetInputLanguage(unityActivity);
					
					if (keyboardLanguage != null && MarsInputLanguage._callbackId != null) {
						// Builds a string such as {"callbackId":"cb1","data":"en_US","error":""}
						// by hand, appending the values as they are.
						StringBuilder jsonResponse = new StringBuilder();
						jsonResponse.append("{");
						jsonResponse.append('"').append("callbackId").append("\":\"").append(MarsInputLanguage._callbackId).append("\",");
						jsonResponse.append('"').append("data").append("\":\"").append(keyboardLanguage).append("\",");
						jsonResponse.append('"').append("error").append("\":\"\"");
						jsonResponse.append("}");
						
						// Delivered to the InvokeCallback method of the Unity GameObject named
						// PluginCallbackBridge.
						UnityPlayer.UnitySendMessage("PluginCallbackBridge", "InvokeCallback", jsonResponse.toString());
					}
				}
			}
		}
	}
}
