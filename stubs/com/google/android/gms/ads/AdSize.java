// Stand-in for the ad SDK, which no registry here serves: only what the app calls.
package com.google.android.gms.ads;

public final class AdSize {
	/** A banner as wide as the screen and 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	/**
	 * Fixed at 50 dp, unlike the SDK's smart banner, whose height follows the screen.
	 */
	public final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
