package helpers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

// Stand-in for Google Analytics, which can't be had here: each hit is written to
// the log once for every tracker started, and dropped before start.
public class Analytics {
	private final ArrayList<String> trackers = new ArrayList<>();

	public Analytics(Context context) {
	}

	public void start(String trackingId) {
		trackers.add(trackingId);
	}

	public void addTracker(String id, String name) {
		trackers.add(id + " (" + name + ")");
	}

	public void trackEvent(String category, String action, String label, boolean interactive) {
		hit("event " + category + " / " + action + " / " + label + (interactive ? "" : " (non-interactive)"));
	}

	public void trackPlatform(String platform, boolean interactive) {
		hit("platform " + platform + (interactive ? "" : " (non-interactive)"));
	}

	public void trackPurchase(String item, String sku, double price) {
		hit("purchase " + item + " / " + sku + " / " + price);
	}

	public void trackUpgradePrompt(String item, String store) {
		hit("upgrade prompt " + item + " / " + store);
	}

	private void hit(String text) {
		for (String tracker : trackers) {
			Log.i("Analytics", tracker + ": " + text);
		}
	}
}
