/*
 * Tutorials call this to show tooltips and signal completion.
 */
package com.zalsano.cryptoasis.tutorial;

public interface UIFeedback {
	void showTooltip(String message);
	void finished();

}
