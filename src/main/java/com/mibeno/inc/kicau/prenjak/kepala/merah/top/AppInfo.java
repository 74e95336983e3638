package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Context;

/**
 * The app's name and theme colour, as the screens show and share them.
 */
public class AppInfo {

	/** The theme's colorPrimary, or -1 (none) when the theme sets none. */
	public static int getThemeColor(Context context) {
		// A colorPrimary of 0 (transparent black) reads the same as unset and also gives -1.
		int color = ThemeUtils.resolveColor(context, R.attr.colorPrimary);
		return color != 0 ? color : -1;
	}

	/** The app's label; the theme colour does not change it. */
	public static String getAppName(Context context, int themeColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
