/*
 * Exposes the activity's jobs to the page as methods marked @JavascriptInterface. Calls that work
 * on views, ads, billing or permissions are posted to the UI thread with runOnUiThread, and the
 * rest pass straight to the activity. The bridge keeps its own copy of the pending launch Uri and
 * the current interstitials. The activity drives it back through onCameraPermissionGranted and
 * setAds.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.ArrayList;

import billing.PurchaseManager;
import helpers.AdController;
import helpers.InterstitialAds;

// The page's `Android` object. The page calls on a background thread.
public class WebAppInterface {
	private final WebAppActivity activity;
	private final PurchaseManager purchaseManager;
	private Uri pendingUri;
	/**
	 * Not final: setAds replaces it once ads are ready, and it may be null, which showInterstitial
	 * tolerates.
	 */
	private InterstitialAds interstitials;

	public WebAppInterface(WebAppActivity activity, ArrayList<View> ads, File appDir, Uri pendingUri,
						   InterstitialAds interstitials, PurchaseManager purchaseManager, AdController adController) {
		this.activity = activity;
		this.pendingUri = pendingUri;
		this.interstitials = interstitials;
		this.purchaseManager = purchaseManager;
	}

	// Ads are handed on once set up; null for premium users.
	public void setAds(AdController adController, InterstitialAds interstitials) {
		this.interstitials = interstitials;
	}

	public void onCameraPermissionGranted() {
		// Runs the page's own onCameraPermissionGranted function; a granted answer to
		// requestCameraPermission ends here.
		activity.runJavascript("javascript:onCameraPermissionGranted()");
	}

	// The bridge holds nothing that needs these.
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	public void onPause() {
	}
	public void onResume() {
	}
	public void onStart() {
	}
	public void onStop() {
	}
	public void onDestroy() {
	}

	/* === Splash === */

	@JavascriptInterface
	public void hideSplash() {
		// Views may only be changed on the UI thread, so the splash calls are posted rather than
		// run on the page's thread.
		activity.runOnUiThread(() -> activity.hideSplash());
	}

	@JavascriptInterface
	public void showSplash(final String message) {
		activity.runOnUiThread(() -> activity.showSplash(message));
	}

	@JavascriptInterface
	public void setSplashImage(final String imageData) {
		activity.runOnUiThread(() -> activity.setSplashImage(imageData));
	}

	@JavascriptInterface
	public void markResumeReady() {
		activity.markResumeReady();
	}

	/* === Premium, coins and ads === */

	@JavascriptInterface
	public boolean isPremium() {
		return activity.isPremium();
	}

	@JavascriptInterface
	public boolean canPurchasePremium() {
		return activity.canPurchasePremium();
	}

	@JavascriptInterface
	public void purchasePremium() {
		activity.runOnUiThread(() -> {
			// Both run in one posted task, so the upgrade prompt is always asked for before the
			// store purchase starts.
			activity.promptPremiumUpgrade();
			purchaseManager.purchasePremium();
		});
	}

	@JavascriptInterface
	public void purchaseCoins(final int amount) {
		// An amount with no SKU for the current store is logged and dropped by PurchaseManager.
		activity.runOnUiThread(() -> purchaseManager.purchaseCoins(amount));
	}

	@JavascriptInterface
	public void showInterstitial() {
		activity.runOnUiThread(() -> {
			// Checked inside the posted task, so the value in place when the task runs is the one
			// used, even if setAds changed it after the page's call.
			if (interstitials != null) {
				interstitials.show();
			}
		});
	}

	/* === Scores and achievements === */

	@JavascriptInterface
	public void submitScore(String leaderboardId, int score, String content) {
		activity.reportScore(leaderboardId, score, content);
	}

	@JavascriptInterface
	public void submitProgress(String id, String name, String content) {
		activity.reportProgress(id, name, content);
	}

	@JavascriptInterface
	public void increment(String id, int amount) {
		activity.reportIncrement(id, amount);
	}

	@JavascriptInterface
	public void submitEvent(String category, String action, String label) {
		activity.reportEvent(category, action, label);
	}

	@JavascriptInterface
	public void sendGamesEvent(String code) {
		activity.reportGamesEvent(code);
	}

	@JavascriptInterface
	public void showLeaderboards() {
		activity.runOnUiThread(() -> activity.showLeaderboards());
	}

	@JavascriptInterface
	public void connectGames() {
		activity.connectGames();
	}

	@JavascriptInterface
	public void setPlayGamesVisible(boolean visible) {
		activity.setPlayGamesVisible(visible);
		// Refreshed after the flag is set, so the button reflects the new value.
		activity.refreshPlayGamesButton();
	}

	/* === Analytics === */

	@JavascriptInterface
	public void trackEvent(String category, String action, String label, boolean interactive) {
		activity.trackEvent(category, action, label, interactive);
	}

	@JavascriptInterface
	public void reportMarketEvent(String category, String action, String label) {
		activity.reportMarketEvent(category, action, label);
	}

	/* === Audio focus === */

	@JavascriptInterface
	public void requestAudioFocus() {
		activity.requestAudioFocus();
	}

	@JavascriptInterface
	public void abandonAudioFocus() {
		activity.abandonAudioFocus();
	}

	@JavascriptInterface
	public boolean hasAudioFocus() {
		return activity.hasAudioFocus();
	}

	/* === Theme and app info === */

	@JavascriptInterface
	public void setAppTheme(final String color) {
		// The colour is saved on the calling thread before the UI work is posted; apply updates
		// the in-memory preferences at once and writes to disk later.
		activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("app_theme", color).apply();
		activity.runOnUiThread(() -> {
			// The theme is reapplied before onThemeChanged tells the page, so the page hears of
			// the colour after the bars have changed.
			activity.applyTheme(null);
			activity.onThemeChanged(color);
		});
	}

	@JavascriptInterface
	public boolean isTv() {
		return activity.isTv();
	}

	@JavascriptInterface
	public boolean isDarkTheme() {
		return activity.isDarkTheme();
	}

	@JavascriptInterface
	public String getDeepLink() {
		return activity.getDeepLink();
	}

	@JavascriptInterface
	public String getBuildFlavor() {
		return activity.getBuildFlavor();
	}

	@JavascriptInterface
	public String getAppKey() {
		return activity.getAppKey();
	}

	/* === Files and permissions === */

	@JavascriptInterface
	public String getPendingUri() {
		// The page always gets a string: an empty one when no Uri is pending or after
		// clearPendingUri.
		return pendingUri == null ? "" : pendingUri.toString();
	}

	@JavascriptInterface
	public void clearPendingUri() {
		// The bridge's copy is cleared here, and the activity clears its own.
		pendingUri = null;
		activity.clearPendingUri();
	}

	@JavascriptInterface
	public void requestCameraPermission() {
		// The activity's onRequestPermissionsResult answers request code 142; a grant ends in
		// onCameraPermissionGranted.
		activity.runOnUiThread(() ->
				activity.requestPermissions(new String[]{ Manifest.permission.CAMERA }, 142));
	}

	@JavascriptInterface
	public void returnResult(String fileName) {
		// The activity finishes with RESULT_OK and the file name as EXTRA_TEXT, as BridgeTest
		// checks.
		activity.returnResult(fileName);
	}
}
