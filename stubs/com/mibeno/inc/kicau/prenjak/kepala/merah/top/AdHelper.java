/*
 * Stand-in for the ad service, which this build cannot have: it shows no ad and leaves the ad
 * layout empty.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	/** Would fill the screen's ad layout; shows nothing. */
	public static void showContentAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would reload the ads; does nothing. */
	public static void reset() {
	}
}
