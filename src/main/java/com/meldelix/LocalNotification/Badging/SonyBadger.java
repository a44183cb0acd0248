package com.meldelix.LocalNotification.Badging;

import android.content.Context;
import android.content.Intent;

/**
 * Stores the count as DefaultBadger does and tells the Sony launcher about it. A count of 0 hides
 * the badge.
 */
public class SonyBadger extends DefaultBadger {

	public SonyBadger(Context context) {
		super(context);
	}

	@Override
	public void setBadgeCount(int count) {
		super.setBadgeCount(count);
		Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName());
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", _context.getPackageName());
		_context.sendBroadcast(intent);
	}
}
