package com.braviren.JaberAlBaqara;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	/**
	 * The screen's width in pixels as a phone is held upright: the display's shorter side.
	 */
	static int getScreenWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The shorter side is the same in both orientations: 1080x1920 and 1920x1080 both give
		// 1080.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The user's setting whether grids adapt their column count; on unless turned off.
	 */
	static boolean useAdaptiveColumns(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
	}
}
