package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

	/** The seek bar's times: minutes unpadded and unbounded, seconds always two digits, cut down. */
	@Test
	public void formatsMinutesAndPaddedSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 59999 ms is cut down to 59 s, not rounded up to 1:00.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		// 3700000 ms is 61 min 40 s; minutes never roll into hours.
		assertEquals("61:40", TimeFormatter.format(3700000));
	}
}
