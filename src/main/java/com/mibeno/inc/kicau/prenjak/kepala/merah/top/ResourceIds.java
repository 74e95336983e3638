package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * Resource ids read by views that take their attributes by index.
 */
public final class ResourceIds {
	private ResourceIds() {
	}

	public static final class Styleables {
		/** Indices: 0 match flags, 1 height ratio, 2 reference ancestor id, 3 width ratio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleables() {
		}
	}
}
