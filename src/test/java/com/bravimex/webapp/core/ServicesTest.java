/*
 * Checks the services the activity wires in, namely the banner ad, leaderboards, Play Games
 * sign-in, analytics and interstitials. Each test calls the page bridge and then reads what
 * Robolectric recorded as views, dialogs and log lines.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.white.noise.sounds.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// Ads, scores and analytics through their stand-ins.
public class ServicesTest extends LaunchedApp {
	@Test
	public void bannerShowsInTheThemeColourOnceTheSplashClears() {
		// commit writes the theme before launch reads it; the colour must then reach the banner
		// unchanged.
		prefs().edit().putString("app_theme", "#3366CC").commit();
		launch();
		RelativeLayout container = activity.findViewById(R.id.ad_container);
		// The container starts empty: no banner is shown before the splash clears.
		assertEquals(0, container.getChildCount());
		page().hideSplash();
		assertEquals(View.VISIBLE, container.getVisibility());
		TextView banner = (TextView) container.getChildAt(0);
		assertEquals("Advertisement", banner.getText().toString());
		assertEquals(Color.parseColor("#3366CC"), ((ColorDrawable) banner.getBackground()).getColor());
	}

	@Test
	public void leaderboardsKeepTheBestScore() {
		launch();
		page().submitScore("night", 120, "");
		// The lower 90 leaves 120 in place, since ScoresClient writes only a higher score, and the
		// dialog lists each board as name: score.
		page().submitScore("night", 90, "");
		page().showLeaderboards();
		assertEquals("night: 120", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void connectingGamesLeavesTheSignInButton() {
		launch();
		page().setPlayGamesVisible(true);
		// Loading about:blank first proves the javascript: URL checked below came from
		// connectGames, not from setPlayGamesVisible.
		webView().loadUrl("about:blank");
		page().connectGames();
		// ScoresClient.connect reports false to its listener and isSignedIn is always false, so
		// the page is told to keep its sign-in button.
		assertFalse(activity.getGamesClient().isSignedIn());
		assertEquals("javascript:setPlayGamesButtonVisible(true)", lastPageCall());
	}

	@Test
	public void startTracksThePlatform() {
		launch();
		// Analytics writes one line per started tracker with the tracker as prefix, so endsWith
		// skips that prefix and anyMatch passes if any tracker got the hit.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
				.anyMatch(l -> l.msg.endsWith("platform Web App Core v1.0 for Android")));
	}

	@Test
	public void pageShowsAnInterstitial() {
		launch();
		page().showInterstitial();
		assertEquals("Advertisement", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
