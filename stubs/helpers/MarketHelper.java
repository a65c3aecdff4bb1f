package helpers;

import android.app.Activity;
import android.util.Log;

// Stand-in for the app maker's market server, which can't be had here: each call is logged
// with the market id, store and device type.
public class MarketHelper {
	private final String origin;

	public MarketHelper(Activity activity, String marketId, String storeId, boolean isTv, String deviceType) {
		origin = marketId + " store " + storeId + " " + deviceType + (isTv ? " (TV)" : "");
	}

	public void register(String appKey) {
		Log.i("Market", origin + ": register " + appKey);
	}

	public void sendEvent(String appKey, String category, String action, String label) {
		Log.i("Market", origin + ": event " + appKey + " " + category + " / " + action + " / " + label);
	}

	public void recordPurchase(String price) {
		Log.i("Market", origin + ": purchase " + price);
	}
}
