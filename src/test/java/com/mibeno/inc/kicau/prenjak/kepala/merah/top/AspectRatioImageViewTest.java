package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Only a Context for the views; the activity is never created.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/** A 200x100 drawable in a 400x400 ancestor with the id R.id.recycler. */
	private AspectRatioImageView view(String match, String widthRatio, String heightRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, match);
		// Without ratios no reference view is named, so the ancestor never caps.
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.heightRatio, heightRatio)
					.addAttribute(R.attr.referenceView, "@id/recycler");
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(activity);
		// The id the reference attribute names; its 400x400 layout params are the size the ratios
		// scale: 400 x 0.5 = 200 wide, 400 x 0.25 = 100 high.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height) {
		// measure takes packed MeasureSpecs, not plain pixel sizes.
		view.measure(width, height);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresToTheDrawableRatioCappedByTheAncestor() {
		// EXACTLY fixes a side; AT_MOST only bounds it.
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
		int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		// Width matched: the height follows it.
		assertEquals("300x150", measure(view("width", null, null), exactly300, atMost1000));
		// Height matched: the width follows it.
		assertEquals("600x300", measure(view("height", null, null), atMost1000, exactly300));
		// Both: the largest size that fits both limits.
		assertEquals("300x150", measure(view("width|height", null, null), atMost300, atMost300));
		// The 400x400 ancestor caps the space to half its width and a quarter of its height.
		assertEquals("200x100", measure(view("width|height", "0.5", "0.25"), atMost1000, atMost1000));
		// Width alone is capped too: 200 wide gives 100 high at the drawable's 2:1, within the 100
		// cap.
		assertEquals("200x100", measure(view("width", "0.5", "0.25"), atMost1000, atMost1000));
		// Ratios of 1.0 do not look the ancestor up.
		assertEquals("1000x500", measure(view("width|height", "1.0", "1.0"), atMost1000, atMost1000));
		// No ancestor up to the window's root has the id: nothing caps the space.
		AspectRatioImageView unmatched = view("width|height", "0.5", "0.25");
		((View) unmatched.getParent()).setId(View.NO_ID);
		// Attached to a window so the upward search reaches the root and ends there.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) unmatched.getParent());
		assertEquals("1000x500", measure(unmatched, atMost1000, atMost1000));
	}
}
