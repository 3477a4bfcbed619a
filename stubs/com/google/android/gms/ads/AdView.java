/*
 * Stand-in for the Google Mobile Ads banner view (com.google.android.gms.ads.AdView). The ad
 * service is not part of this project: this view only takes the place of the banner in layouts,
 * and loading an ad fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
