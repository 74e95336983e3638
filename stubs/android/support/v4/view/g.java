/*
 * Stand-in for the support library's obfuscated MenuItem helper (android.support.v4.view.g), which
 * no served package has: it shows and hides a refresh spinner as the item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mibeno.inc.kicau.prenjak.kepala.merah.top.R;

public final class g {
	private g() {
	}

	/** Starts the refresh spinner on the item. */
	public static MenuItem b(MenuItem item) {
		return item.setActionView(R.layout.refresh_progress);
	}

	/** Stops the spinner, leaving the plain item. */
	public static MenuItem a(MenuItem item) {
		return item.setActionView(null);
	}
}
