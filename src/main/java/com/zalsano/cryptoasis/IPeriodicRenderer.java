/*
 * Declares the single render step that RenderingThread calls once per frame.
 */
package com.zalsano.cryptoasis;

public interface IPeriodicRenderer {
	void render();
}
