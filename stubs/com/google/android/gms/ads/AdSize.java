// Stand-in for the ad SDK, which no registry here serves: only what the app calls.
package com.google.android.gms.ads;

public final class AdSize {
	/** The full width of the screen, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	public final int width;
	public final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
