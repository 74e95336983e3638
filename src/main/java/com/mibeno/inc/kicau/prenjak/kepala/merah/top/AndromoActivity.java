package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets their layout through the setContentView() hook in onCreate, shows
 * their title in the platform action bar, offers Up to a parent screen, and tells them the bar
 * colours once their controls exist.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/** Sets the screen's layout; called from onCreate, so views exist right after super.onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	/** Class names of the screens that Up may lead to. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** The bar's primary and text colours, -1 each for none (the platform bar gives none). */
	protected abstract void onToolbarSwatchReady(int primaryColor, int primaryTextColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		// Up is offered only when a parent is reachable; a theme without an action bar gives null
		// and skips it.
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** After the screen's own onCreate, so its controls are inflated. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * The screens finish their options menu here. This base adds no items of its own, whatever
	 * addOwnOptions says, and returns true so that the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnOptions) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up starts the parent with CLEAR_TOP, so a parent instance already in the task comes
		// forward and the screens above it close. This screen then finishes.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Relies on isParentReachable agreeing with findParent, so that a class name is found.
			Intent intent = new Intent().setClassName(this, ParentChecker.findParent(this));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the screen's parent: the first class in its getParentClassNamesArray() that is another
	 * activity of this app. The app ships one parent list, so every flavour reads it.
	 */
	public static class ParentChecker {

		/**
		 * The flavour is not read; the answer depends only on findParent.
		 */
		public boolean isReachable(Activity activity, String flavour) {
			return findParent(activity) != null;
		}

		static String findParent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			for (String name : names) {
				// The screen's own class is skipped, so a screen is never its own parent.
				if (name != null && !name.equals(activity.getClass().getName())) {
					try {
						// Throws NameNotFoundException unless the name is an activity declared by
						// this app.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
						return name;
					} catch (PackageManager.NameNotFoundException e) {
						// Not a screen of this app: try the next name.
					}
				}
			}
			// Also reached for an empty array.
			return null;
		}
	}
}
