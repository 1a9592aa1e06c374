/*
 * Implements every tutorial callback with an empty body, so no feedback ever appears.
 */
package com.zalsano.cryptoasis.tutorial;

public class DoNothingTutorial implements ITutorial {
	@Override
	public void letterSelected(int ord) {	
	}

	@Override
	public void start() {
	}

	@Override
	public void symbolSelected(int ord) {
	}

	@Override
	public void reset() {
	}

}
