package com.bravimex.apps.library;

import android.app.Activity;

// Stand-in for the maker's premium licence check, which can't be had here: it always refuses.
public class PremiumChecker {
	public PremiumChecker(Activity activity, String appCode, String publisherId, String appLabel,
						  boolean isTv, boolean darkTheme) {
	}

	public boolean isPremium() {
		return false;
	}
}
