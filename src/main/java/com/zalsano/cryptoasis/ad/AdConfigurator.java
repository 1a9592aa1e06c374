package com.zalsano.cryptoasis.ad;

import android.app.Activity;
import android.graphics.Color;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zalsano.cryptoasis.main.SettingsEditor;

/**
 * Picks the ad size that fits a given space and requests ads in the screen's colours.
 */
public class AdConfigurator {
	/**
	 * Largest first, so the first size that fits is the largest one.
	 */
	private static final AdSize[] SIZES = { AdSize.IAB_LEADERBOARD, AdSize.IAB_BANNER, AdSize.BANNER };

	/**
	 * Returns a view of the largest size whose width in pixels fits widthPx and whose height in
	 * dp fits maxHeightDp, or null when none fits.
	 */
	public AdViewExt createMatchingView(Activity activity, int widthPx, int maxHeightDp) {
		// AdSize dimensions are in dp. Width is scaled to pixels to compare with widthPx, e.g. 728
		// dp at density 1.5 needs 1092 px. Height stays in dp, like maxHeightDp.
		float density = activity.getResources().getDisplayMetrics().density;
		for (AdSize size : SIZES)
			if (size.getWidth() * density <= widthPx && size.getHeight() <= maxHeightDp)
				return new AdViewExt(activity, size, SettingsEditor.ADMOB_ID);
		return null;
	}

	/**
	 * Colours are hex RGB without '#', e.g. "140A01". The ad view is sized already; the ad shows
	 * in the background colour (the stand-in ad has no text).
	 */
	public void requestAd(AdView adView, AdSize size, String background, String primaryText, String secondaryText) {
		// parseColor throws IllegalArgumentException on anything but six or eight hex digits after
		// '#'.
		adView.loadAd(Color.parseColor("#" + background));
	}
}
