package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

	/** The screens' default control colour, used when a theme gives none. */
	static final int DEFAULT_COLOR = 0xDFFFFFFF;

	/** The colour the theme gives attr, or 0 when it gives none. */
	public static int resolveColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// A theme without attr gives 0, the same value as fully transparent black.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource (for example a style) the theme gives attr, or 0 when it gives none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are not followed, so a reference comes back with its id in data; other types
		// carry it in resourceId.
		if (!context.getTheme().resolveAttribute(attr, value, false)) {
			return 0;
		}
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
	}

	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// Without textColorPrimary this falls back to white at alpha 0xDF.
		int color = values.getColor(0, DEFAULT_COLOR);
		values.recycle();
		return color;
	}

	/** The active colour dimmed by the theme's disabled alpha. */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// Themes without disabledAlpha dim by half.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Only alpha changes: opaque 0xFF at alpha 0.5 gives round(127.5) = 128.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
