/*
 * showBanner fills the container with one full-width text view, 50dp high, in black or white as
 * ThemeUtils.isLightColor judges the colour's RGB, and reports a non-interactive event if
 * analytics is set; destroy empties the last container.
 */
package helpers;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

// Stand-in for the banner ad networks (AdMob, Amazon, Mobfox, Facebook), which can't be had
// here: the banner is one plain view reading "Advertisement" on the colour given.
public class AdController {
	private final Activity activity;
	private Analytics analytics;
	private RelativeLayout container;

	public AdController(Activity activity, String storeId, String publisherId,
						String admobAppId, String admobId, boolean adFree, AdLoader adLoader) {
		this.activity = activity;
		Log.d("Ads", "banner ads for store " + storeId + ", " + admobId + (adFree ? " (ad free)" : ""));
	}

	public void setAnalytics(Analytics analytics) {
		this.analytics = analytics;
	}

	public void setAmazonId(String id) {
		Log.d("Ads", "Amazon " + id);
	}

	public void setMobfoxId(String id) {
		Log.d("Ads", "Mobfox " + id);
	}

	public void setFacebookBannerId(String id) {
		Log.d("Ads", "Facebook " + id);
	}

	public void showBanner(RelativeLayout container, int color) {
		this.container = container;
		TextView banner = new TextView(activity);
		banner.setText("Advertisement");
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(color);
		banner.setTextColor(ThemeUtils.isLightColor(String.format("#%06X", color & 0xFFFFFF)) ? Color.BLACK : Color.WHITE);
		container.removeAllViews();
		container.addView(banner, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(50 * activity.getResources().getDisplayMetrics().density)));
		container.setVisibility(View.VISIBLE);
		if (analytics != null) {
			analytics.trackEvent("Ads", "Banner Shown", "Banner", false);
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		if (container != null) {
			container.removeAllViews();
		}
	}
}
