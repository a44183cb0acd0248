/*
 * Passes the count to DefaultBadger's setBadgeCount, then broadcasts the launcher's
 * set-notification action with the app's launcher component and the count, so the home-screen icon
 * can show it.
 */
package com.meldelix.LocalNotification.Badging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the count as DefaultBadger does and tells the HTC launcher about it.
 */
public class HTCBadger extends DefaultBadger {

	public HTCBadger(Context context) {
		super(context);
	}

	@Override
	public void setBadgeCount(int count) {
		super.setBadgeCount(count);
		Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
		ComponentName launcher = new ComponentName(_context.getPackageName(), getLauncherClassName());
		// flattenToShortString shortens a class inside the package to a leading dot. For example,
		// com.meldelix with com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity gives
		// com.meldelix/.MeldelixUnityActivity.MeldelixUnityActivity.
		intent.putExtra("com.htc.launcher.extra.COMPONENT", launcher.flattenToShortString());
		intent.putExtra("com.htc.launcher.extra.COUNT", count);
		_context.sendBroadcast(intent);
	}
}
