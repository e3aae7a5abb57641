/*
 * Callback SWaves.displayVideoAds calls when an AdColony video ad finishes.
 */
package com.drasano;

public interface SWVideoAdListener {
	public void finished();
}
