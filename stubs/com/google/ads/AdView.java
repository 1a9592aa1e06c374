/*
 * Stand-in for the ad service's AdView: a view that takes its AdSize's size on screen and,
 * once an ad is requested, shows a plain box in the requested background colour. No ad
 * service is reached; see README.md.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	private final AdSize _adSize;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		// Ignores adUnitId; the library requests ads for it.
		_adSize = adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (_adSize.getWidth() * density), (int) (_adSize.getHeight() * density));
	}

	public void loadAd(int backgroundColor) {
		setBackgroundColor(backgroundColor);
	}

	public void destroy() {
		setBackground(null);
	}
}
