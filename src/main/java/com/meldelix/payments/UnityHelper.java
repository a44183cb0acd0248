/*
 * Turns billing results into one JSON string per Unity message and sends it to a named game object
 * and method. A success wraps every map entry under "data", and a failure puts a code and message
 * under "error". If building the success JSON throws, that exception is sent as an error to the
 * same method, so Unity still gets an answer.
 */
package com.meldelix.payments;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends billing results to Unity as one JSON object per message: {"data":{...}} on success,
 * {"error":{"code":...,"message":...}} on failure.
 */
public class UnityHelper {
	private static final String TAG = "UnityHelper";

	public static void UnitySendSuccessMessage(String gameObject, String method, Map<String, Object> results) {
		try {
			JSONObject data = new JSONObject();
			for (Map.Entry<String, Object> result : results.entrySet()) {
				data.put(result.getKey(), result.getValue());
			}
			UnityPlayer.UnitySendMessage(gameObject, method, new JSONObject().put("data", data).toString());
		} catch (JSONException e) {
			UnitySendErrorMessage(gameObject, method, e);
		}
	}

	public static void UnitySendErrorMessage(String gameObject, String method, int code) {
		sendError(gameObject, method, code, null);
	}

	public static void UnitySendErrorMessage(String gameObject, String method, Exception e) {
		sendError(gameObject, method, BillingService.UNEXPECTED_EXCEPTION, e.getMessage());
	}

	private static void sendError(String gameObject, String method, int code, String message) {
		try {
			// When message is null, JSONObject.put removes the key, so the int overload sends only
			// the code.
			JSONObject error = new JSONObject().put("code", code).put("message", message);
			UnityPlayer.UnitySendMessage(gameObject, method, new JSONObject().put("error", error).toString());
		} catch (JSONException e) {
			// A failure here is only logged, and Unity receives nothing for this call.
			Log.e(TAG, "Could not build the error message", e);
		}
	}
}
