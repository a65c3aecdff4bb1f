package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

// Stand-in for the interstitial ad networks (AdMob, Amazon, Mobfox, ColorTV), which can't be
// had here: an interstitial is a plain dialog that the user closes.
public class InterstitialAds {
	private final Activity activity;

	public InterstitialAds(Activity activity, String storeId, String interstitialId,
						   String colorTvId, String publisherId) {
		this.activity = activity;
		Log.d("Ads", "interstitials for store " + storeId + ", " + interstitialId);
	}

	public void init() {
	}

	public void setAmazonId(String id) {
		Log.d("Ads", "Amazon " + id);
	}

	public void setMobfoxId(String id) {
		Log.d("Ads", "Mobfox " + id);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void show() {
		new AlertDialog.Builder(activity)
				.setTitle("Advertisement")
				.setPositiveButton("Close", null)
				.show();
	}
}
