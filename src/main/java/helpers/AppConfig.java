/*
 * Reads the store, build and app settings from string resources once, in the constructor. It also
 * keeps a launch count and a rated flag in the "prefs" preferences. onFirstLaunch raises the count
 * on each start, and shouldShowPrompt and showUpsell read it to decide whether to ask for a rating
 * or offer premium. The rating dialog's buttons write back to the same preferences.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.bravimex.webapp.core.WebAppActivity;
import com.bravimex.white.noise.sounds.R;

// The app's settings, read once from its string resources.
public class AppConfig {
	private final Context context;
	private final String storeId;
	private final String buildFlavor;
	private final String appKey;
	private final String publisherId;
	private final String appCode;
	private final String appLabel;
	private final String analyticsId;

	public AppConfig(Context context) {
		this.context = context;
		storeId = context.getString(R.string.store_id);
		buildFlavor = context.getString(R.string.build_flavor);
		appKey = context.getString(R.string.app_key);
		publisherId = context.getString(R.string.publisher_id);
		appCode = context.getString(R.string.app_code);
		appLabel = context.getString(R.string.app_name);
		analyticsId = context.getString(R.string.analytics_id);
	}

	public String getStoreId() {
		return storeId;
	}
	public String getBuildFlavor() {
		return buildFlavor;
	}
	public String getAppKey() {
		return appKey;
	}
	public String getPublisherId() {
		return publisherId;
	}
	public String getAppCode() {
		return appCode;
	}
	public String getAppLabel() {
		return appLabel;
	}
	public String getAnalyticsId() {
		return analyticsId;
	}

	/**
	 * Fetched on each call; the bridge's setAppTheme writes to the same "prefs" file.
	 */
	private SharedPreferences prefs() {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	// Counts launches, once per start.
	public void onFirstLaunch(Activity activity) {
		// The stored count starts at 0 when absent, so the first launch writes 1.
		int count = prefs().getInt("launch_count", 0) + 1;
		prefs().edit().putInt("launch_count", count).apply();
		Log.d("WAC", "LAUNCH COUNT " + count);
	}

	public boolean shouldShowPrompt() {
		// True from the fifth counted launch until the user picks Rate; for example, a stored 4
		// plus one launch gives 5 and the prompt shows.
		return prefs().getInt("launch_count", 0) >= 5 && !prefs().getBoolean("rate_prompt_done", false);
	}

	// Asks the user to rate the app in its store.
	public void showPrompt(final Activity activity) {
		// Rate sets rate_prompt_done so the prompt never returns, while Later resets launch_count
		// to 0 so the prompt comes back after five more launches.
		new AlertDialog.Builder(activity)
				.setTitle("Rate " + appLabel)
				.setMessage("Enjoying " + appLabel + "? Please take a moment to rate it.")
				.setPositiveButton("Rate", (dialog, which) -> {
					prefs().edit().putBoolean("rate_prompt_done", true).apply();
					String pkg = activity.getPackageName();
					// The https page is the fallback for any store id other than "2" or "3".
					String url = "https://play.google.com/store/apps/details?id=" + pkg;
					if (storeId.contentEquals("2")) {
						url = "market://details?id=" + pkg;
					} else if (storeId.contentEquals("3")) {
						url = "amzn://apps/android?p=" + pkg;
					}
					// If no app can open the link, startActivity throws; the error is printed and
					// the dialog simply closes.
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				})
				.setNegativeButton("Later", (dialog, which) ->
						prefs().edit().putInt("launch_count", 0).apply())
				.show();
	}

	// Offers the premium upgrade on every third launch.
	public void showUpsell(final Activity activity) {
		// The activity must be a WebAppActivity; any other activity makes this cast throw.
		final WebAppActivity webApp = (WebAppActivity) activity;
		int count = prefs().getInt("launch_count", 0);
		// Shows only on counts 3, 6, 9 and so on, and only while premium can still be bought; a
		// count of 4 returns here.
		if (count == 0 || count % 3 != 0 || !webApp.canPurchasePremium()) { return; }

		new AlertDialog.Builder(activity)
				.setTitle(appLabel + " Premium")
				.setMessage("Upgrade to premium to remove ads and support the app.")
				.setPositiveButton("Upgrade", (dialog, which) ->
						webApp.getBridgeInterface().purchasePremium())
				.setNegativeButton("No thanks", (dialog, which) -> dialog.dismiss())
				.show();
	}

	// The config asks for no permission of its own.
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
