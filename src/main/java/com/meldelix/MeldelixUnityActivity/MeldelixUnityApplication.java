/*
 * Application subclass that, at process start, runs the static methods listed in the
 * "application_oncreate_list" resource before any activity does.
 */
package com.meldelix.MeldelixUnityActivity;

import android.app.Application;
import android.util.Log;

public class MeldelixUnityApplication extends Application
{
	private static final String TAG = "MeldelixUnityApplication";

	@Override 
	public void onCreate() {
		Log.d(TAG, "onCreate called!");
		super.onCreate();
		
		MeldelixUnityUtils.invokeConfigsHelper(MeldelixUnityApplication.this, "application_oncreate_list", "array");
	}
}
