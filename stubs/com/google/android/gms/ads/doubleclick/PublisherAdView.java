// Stand-in for the ad SDK, which no registry here serves: a blank banner-sized view that loads
// nothing and reaches no network.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {
	private AdSize m_hSize = AdSize.SMART_BANNER;

	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSizes(AdSize... adSizes) {
		m_hSize = adSizes[0];
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(PublisherAdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	/**
	 * Does nothing here, whereas the SDK's destroy releases the ad view's resources and leaves it
	 * unusable.
	 */
	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				Math.round(m_hSize.height * getResources().getDisplayMetrics().density));
	}
}
