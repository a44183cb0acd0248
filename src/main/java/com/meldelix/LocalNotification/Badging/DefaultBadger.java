/*
 * Keeps a launcher badge count in the app's SharedPreferences file named after the package, along
 * with a per-app limit, a cooldown in seconds and the time of the last increment. addBadge reads
 * the count, limit, cooldown and last timestamp, and only when the limit and the cooldown allow it
 * does it write a new timestamp and then the incremented count. setBadgeCount and clearBadges
 * write the count directly. Every read and write goes through the protected final helpers, and
 * each write uses commit, so it is on disk before the call returns.
 */
package com.meldelix.LocalNotification.Badging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class DefaultBadger {

	protected static final String TAG = "Badging";
	protected static final String BADGE_COUNT_PREF_KEY = "badgeCount";
	protected static final String BADGE_TIMESTAMP_PREF_KEY = "badgeTimestamp";
	protected static final String BADGE_LIMIT_PREF_KEY = "appBadgingLimit";
	protected static final String BADGE_COOLDOWN_PREF_KEY = "appBadgingInterval";

	/**
	 * Used for every preference lookup and for the package manager, for the badger's whole life.
	 */
	protected Context _context;

	public DefaultBadger(Context context){
		_context = context;
	}

	/**
	 * The limit and cooldown are read fresh on each call. A missing limit reads as -1, which the
	 * negative test treats as no limit.
	 */
	public void addBadge() {
		int currentBadgeCount = getBadgeCount();
		int badgeLimit = getBadgeLimitFromSharedPreferences();
		if(currentBadgeCount < badgeLimit || badgeLimit < 0)
		{
			// Only update badge if we aren't beneath cooldown period
			long timestamp = System.currentTimeMillis() / 1000L;
			long lastBadgeTS = getBadgeTimestampFromSharedPreferences();
			int appBadgingInterval = getBadgeCooldownFromSharedPreferences();
			// Example: interval 7200, stored 1,000,000, now 990,000. Since 990,000 < 992,800, the
			// stored time is dropped and the increment below goes ahead.
			if (timestamp < lastBadgeTS - appBadgingInterval)
			{
				lastBadgeTS = 0; // Clock was set back, so override the cooldown.
			}
			// With no cooldown stored the interval is -1, and after the step above this test
			// always passes, so every call under the limit adds a badge.
			if(timestamp >= lastBadgeTS + appBadgingInterval)
			{
				storeBadgeTimestampInSharedPreferences(timestamp);
				setBadgeCount(currentBadgeCount + 1);
			}
		}
	}

	public void setBadgeCount(int count) {
		storeBadgeCountInSharedPreferences(count);
	}

	public int getBadgeCount() {
		return getBadgeCountFromSharedPreferences();
	}

	/**
	 * The activity the launcher starts for this package, whose icon carries the badge.
	 */
	protected String getLauncherClassName() {
		Intent launchIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
		return launchIntent.getComponent().getClassName();
	}

	public void clearBadges() {
		setBadgeCount(0);
		return;
	}

	protected final void storeBadgeCountInSharedPreferences(int count) {
		final SharedPreferences preferences = _context.getSharedPreferences(_context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(BADGE_COUNT_PREF_KEY, count);
			editor.commit();
		}
	}

	protected final int getBadgeCountFromSharedPreferences() {
		int result = 0;
		String packageName = _context.getPackageName();
		SharedPreferences preferences = _context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			result = preferences.getInt(BADGE_COUNT_PREF_KEY, 0);
		}

		return result;
	}

	protected final int getBadgeLimitFromSharedPreferences(){
		int result = -1;
		String packageName = _context.getPackageName();
		SharedPreferences preferences = _context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			result = preferences.getInt(BADGE_LIMIT_PREF_KEY, -1);
		}

		return result;
	}

	protected final int getBadgeCooldownFromSharedPreferences(){
		int result = -1;
		String packageName = _context.getPackageName();
		SharedPreferences preferences = _context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// An absent key yields -1, meaning no cooldown; the two-hour default applies only when
			// no preferences object comes back.
			result = preferences.getInt(BADGE_COOLDOWN_PREF_KEY, -1);
		}else
        {
            result = 2*60*60;// default value
        }

		return result;
	}

	protected final void storeBadgeTimestampInSharedPreferences(long timestamp)
	{
		final SharedPreferences preferences = _context.getSharedPreferences(_context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(BADGE_TIMESTAMP_PREF_KEY, Long.toString(timestamp));
			editor.commit();
		}
	}

	protected final long getBadgeTimestampFromSharedPreferences()
	{
		// Defaults to 0 when nothing is stored, so the first addBadge passes the cooldown test
		// whenever the current time is at least the interval.
		long result = 0;
		String packageName = _context.getPackageName();
		SharedPreferences preferences = _context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			// The value was written with Long.toString; a stored string that isn't a decimal
			// number makes parseLong throw NumberFormatException.
			String extractedVal = preferences.getString(BADGE_TIMESTAMP_PREF_KEY, "0");
			result = Long.parseLong(extractedVal, 10); // bases are explicit to prevent octal mishaps
		}

		return result;
	}
}
