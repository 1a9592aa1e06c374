package com.zalsano.cryptoasis.ad;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * An AdView that remembers the AdSize it was made with.
 */
public class AdViewExt extends AdView {
	private final AdSize _size;

	public AdViewExt(Activity activity, AdSize size, String adUnitId) {
		super(activity, size, adUnitId);
		_size = size;
	}

	/**
	 * Returns the very AdSize passed in, so callers can compare it by identity with the AdSize
	 * constants.
	 */
	public AdSize getSize() {
		return _size;
	}
}
