/*
 * Drives AppHost to start the chosen activity and lets one frame run. It then reads views by id
 * and the shadow's options menu to print them, and draws the decor view into a bitmap saved as
 * PNG. Native graphics mode makes the drawing real, and the qualifiers fix the window at 360 by
 * 640 dp at xhdpi, which sets the picture's size.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen under Robolectric, prints what it shows (title, rows, controls, menu) and
 * saves a picture of its window as target/screen-NAME.png. Not a test (surefire's default
 * includes skip it): run it with `mvn -B test -Dtest=ScreenStart [-Dscreen=Audio2117NN]`; without
 * a screen name it starts the first launcher screen of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		// The screen system property names the activity; screenClass resolves it.
		Class<? extends Activity> screen = screenClass(host, System.getProperty("screen"));
		Activity activity = host.start(screen).get();
		// Lets a frame pass so the list lays out its rows before they are read.
		host.advance(100);
		View window = activity.getWindow().getDecorView();

		System.out.println("=== " + screen.getSimpleName() + " ===");
		// Falls back to the activity title when the screen has no action bar.
		System.out.println("Title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
		System.out.println("Rows:");
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.recycler);
		// Only the rows attached as children are printed, that is those laid out on screen, not
		// the adapter's full count.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
		}
		System.out.println("Controls:");
		System.out.println("  track: " + text(window, R.id.track_title) + "   time: " + text(window, R.id.time_current)
				+ " / " + text(window, R.id.time_total) + "   seek bar max " + ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		StringBuilder buttons = new StringBuilder("  buttons:");
		// Each control is listed by its resource entry name, and only when it exists and is
		// visible.
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat }) {
			View button = activity.findViewById(id);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				buttons.append(' ').append(activity.getResources().getResourceEntryName(id));
			}
		}
		System.out.println(buttons);
		System.out.println("Menu:");
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The shadow has no options menu when none was created, so printing is skipped.
		if (menu != null) {
			printMenu(menu, "  ");
		}

		// Sized to the laid-out window, so the picture matches the configured screen.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// Relative to the working directory, which is the project root under Maven, so the file
		// lands in target.
		File png = new File("target", "screen-" + screen.getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		// The finally block closes the stream even when compress throws.
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Saved " + png.getAbsolutePath());
	}

	/** The named screen, or the manifest's first launcher screen. */
	private static Class<? extends Activity> screenClass(AppHost host, String name) throws ClassNotFoundException {
		// Without a name, the first activity in the app's package that answers MAIN/LAUNCHER is
		// used; get(0) throws if none matches.
		if (name == null || name.length() == 0) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
			List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
			name = screens.get(0).activityInfo.name;
		} else if (name.indexOf('.') < 0) {
			name = ScreenStart.class.getPackage().getName() + "." + name;
		}
		// asSubclass throws ClassCastException for a class that is not an Activity.
		return Class.forName(name).asSubclass(Activity.class);
	}

	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		// A view missing from the layout prints as an empty string instead of failing.
		return view == null ? "" : String.valueOf(view.getText());
	}

	private static void printMenu(Menu menu, String indent) {
		// Hidden items are skipped along with their submenus; visible submenus print one level
		// deeper.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				System.out.println(indent + item.getTitle() + (item.isChecked() ? " (checked)" : ""));
				if (item.hasSubMenu()) {
					printMenu(item.getSubMenu(), indent + "  ");
				}
			}
		}
	}
}
