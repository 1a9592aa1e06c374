/*
 * Checks that AdConfigurator picks the largest ad size whose pixel width and dp height both fit,
 * at hdpi density.
 */
package com.zalsano.cryptoasis.ad;

import static org.junit.Assert.*;

import android.app.Activity;

import com.google.ads.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AdConfiguratorTest {

	@Test
	@Config(qualifiers = "hdpi")
	public void largestSizeThatFitsInPixelsAndHeight() {
		// createMatchingView only reads the display density, so a plain Activity is enough.
		Activity activity = Robolectric.setupActivity(Activity.class);
		AdConfigurator adder = new AdConfigurator();
		// 1.5 pixels a dp: the leaderboard needs 1092 pixels, the IAB banner 702, the banner 480.
		assertSame(AdSize.IAB_LEADERBOARD, adder.createMatchingView(activity, 1092, 90).getSize());
		// One pixel short of the leaderboard falls back to the IAB banner.
		assertSame(AdSize.IAB_BANNER, adder.createMatchingView(activity, 1091, 90).getSize());
		// 59 dp is too low for the 60 dp IAB banner but fits the banner.
		assertSame(AdSize.BANNER, adder.createMatchingView(activity, 1092, 59).getSize());
		assertNull(adder.createMatchingView(activity, 479, 90));
		// 49 dp is below the 50 dp banner, so no size fits.
		assertNull(adder.createMatchingView(activity, 1092, 49));
	}
}
