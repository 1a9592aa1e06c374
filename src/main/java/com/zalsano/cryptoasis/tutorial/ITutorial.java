/*
 * Callbacks through which selection events drive a tutorial's tooltip feedback.
 */
package com.zalsano.cryptoasis.tutorial;

public interface ITutorial {
	void start();
	void symbolSelected(int ord);
	void letterSelected(int ord);
	void reset();
}
