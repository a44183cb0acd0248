/*
 * Records the install referrer delivered by a broadcast in the private SharedPreferences file
 * "InstallReferrer". The tracker reads it back through getReferralString to fill installReferrer.
 * Every broadcast sets the received flag. Only a non-empty "referrer" extra is stored, so a
 * broadcast without one leaves any earlier value in place.
 */
package com.meldelix.MeldelixInstalltracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {
    private final static String KEY_REFERRER_PREFS = "InstallReferrer";
    private final static String KEY_REFERRER = "install_referrer";
    private final static String KEY_REFERRER_RECEIVED = "referrer_received";
	private static final String	TAG	= "InstallTrackerReferralReceiver";
	
	/**
	 * Returns "" when nothing has been stored, which keeps the tracker's installReferrer field a
	 * string instead of null.
	 */
	public static String getReferralString(Context context) {
		final SharedPreferences mySharedPreferences = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
		return mySharedPreferences.getString(KEY_REFERRER, "");
	}
	
	/**
	 * commit writes synchronously, so the flag is on disk before onReceive continues.
	 */
	private static void setReferralReceived(Context context, boolean val) {
		final SharedPreferences mySharedPreferences = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		if (editor != null) {
			editor.putBoolean(KEY_REFERRER_RECEIVED, val);
			editor.commit();
		}
	}
	
	/**
	 * Overwrites any earlier referrer. This is the only place the stored value is written.
	 */
	private static void storeReferralString(Context context, String referralString) {
		final SharedPreferences mySharedPreferences = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		if (editor != null) {
			editor.putString(KEY_REFERRER, referralString);
			editor.commit();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	setReferralReceived(context, true);
    	String referralString = intent.getStringExtra("referrer");
    	// Null and empty extras both take the log-only branch, so a stored referrer is never
    	// cleared here.
    	if(referralString != null && !TextUtils.isEmpty(referralString)) {
        	Log.d(TAG, " Received " + referralString); 
        	storeReferralString(context, referralString);
    	}
    	else
    	{
    		Log.d(TAG, " No referer passed");
    	}    
	}
}
