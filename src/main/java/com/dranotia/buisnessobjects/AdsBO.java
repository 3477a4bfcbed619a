package com.dranotia.buisnessobjects;

import android.content.Context;

/**
 * Decides whether the screens show ads. Nothing in the app records a purchase that removes them,
 * so ads are always shown.
 */
public class AdsBO {
	public static boolean showAds(Context context) {
		return true;
	}
}
