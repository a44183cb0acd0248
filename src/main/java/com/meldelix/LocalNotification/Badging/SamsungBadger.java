package com.meldelix.LocalNotification.Badging;

import android.content.Context;
import android.content.Intent;

/**
 * Stores the count as DefaultBadger does and tells the Samsung launcher about it.
 */
public class SamsungBadger extends DefaultBadger {

	public SamsungBadger(Context context) {
		super(context);
	}

	@Override
	public void setBadgeCount(int count) {
		super.setBadgeCount(count);
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", _context.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName());
		_context.sendBroadcast(intent);
	}
}
