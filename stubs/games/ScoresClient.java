/*
 * Records scores in local preferences under prefixed keys: a leaderboard keeps only its highest
 * submitted score, an achievement adds up its increments, progress sets a flag, and events only go
 * to the log; showLeaderboards shows the stored leaderboard scores in a dialog, sorted by id.
 */
package games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

// Stand-in for Google Play Games and the app maker's scores server, which can't be had here.
// Sign-in never succeeds; scores and achievements are kept on the device in prefs "scores".
public class ScoresClient {
	public interface ConnectionListener {
		void onConnectionChanged(Boolean result);
	}

	private final Activity activity;
	private final SharedPreferences scores;
	private ConnectionListener listener;

	public ScoresClient(Activity activity, String storeId, String appKey, String scoresId,
						String googlePlayGameId, boolean isTv) {
		this.activity = activity;
		scores = activity.getSharedPreferences("scores", Context.MODE_PRIVATE);
		Log.d("Scores", "scores " + scoresId + " for " + appKey + " on store " + storeId);
	}

	public void setConnectionListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public boolean isSignedIn() {
		return false;
	}

	// Sign-in can't be had: stays signed out.
	public void connect() {
		if (listener != null) {
			listener.onConnectionChanged(false);
		}
	}

	// Keeps the best score of each leaderboard.
	public void submitScore(String leaderboardId, int score, String content) {
		String key = "leaderboard:" + leaderboardId;
		if (!scores.contains(key) || scores.getInt(key, 0) < score) {
			scores.edit().putInt(key, score).apply();
		}
	}

	public void increment(String id, int amount) {
		String key = "achievement:" + id;
		scores.edit().putInt(key, scores.getInt(key, 0) + amount).apply();
	}

	public void submitProgress(String id, String name, String content) {
		scores.edit().putBoolean("reached:" + id, true).apply();
	}

	public void submitEvent(String category, String action, String label) {
		Log.i("Scores", "event " + category + " / " + action + " / " + label);
	}

	public void sendEvent(String code) {
		Log.i("Scores", "event " + code);
	}

	public void showLeaderboards() {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, ?> e : new TreeMap<>(scores.getAll()).entrySet()) {
			if (e.getKey().startsWith("leaderboard:")) {
				list.append(e.getKey().substring(12)).append(": ").append(e.getValue()).append('\n');
			}
		}
		new AlertDialog.Builder(activity)
				.setTitle("Leaderboards")
				.setMessage(list.length() == 0 ? "No scores yet" : list.toString().trim())
				.setPositiveButton("Close", null)
				.show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onStart() {
	}

	public void onStop() {
	}
}
