/*
 * Launches the activity with chosen intents, preferences and qualifiers. It checks how AppConfig's
 * prompts, LaunchIntentParser's deep links and ThemeUtils' bar colours show up in the activity.
 * The last test calls ThemeUtils directly.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import helpers.ThemeUtils;

// AppConfig, LaunchIntentParser and ThemeUtils as the activity uses them.
public class HelpersTest extends LaunchedApp {
	@Test
	public void webLinksAndShortcutsBecomeTheDeepLink() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/sounds/rain?mix=1")));
		// For a web link the path, not the query, is what the page gets as its deep link, and no
		// file is pending.
		assertEquals("/sounds/rain", page().getDeepLink());
		assertEquals("", page().getPendingUri());

		// A shortcut's wac_shortcut_intent extra also becomes the deep link.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("wac_shortcut_intent", "sleep-timer"));
		assertEquals("sleep-timer", page().getDeepLink());
	}

	@Test
	public void savedThemeColoursTheBarsAndDarkFollowsTheSystem() {
		prefs().edit().putString("app_theme", "#EEEEEE").commit();
		launch();
		assertEquals(Color.parseColor("#EEEEEE"), activity.getWindow().getStatusBarColor());
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		// #EEEEEE is light, so the status bar asks for dark icons.
		assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

		// In night mode the activity reports dark and the light-bar flag is cleared, even with the
		// same saved colour.
		RuntimeEnvironment.setQualifiers("+night");
		launch();
		assertTrue(activity.isDarkTheme());
		flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	/**
	 * The prompts are checked after hideSplash, and the latest dialog Robolectric recorded is
	 * returned.
	 */
	private AlertDialog hideSplashAndGetDialog() {
		page().hideSplash();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Running the main looper lets work posted by the click finish before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratingPromptShowsOnTheFifthLaunchUntilRated() {
		// A stored 4 becomes 5 on launch, which reaches the rating threshold.
		prefs().edit().putInt("launch_count", 4).commit();
		launch();
		AlertDialog prompt = hideSplashAndGetDialog();
		assertTrue(prompt.isShowing());
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, prefs().getInt("launch_count", -1));

		prefs().edit().putInt("launch_count", 4).commit();
		launch();
		prompt = hideSplashAndGetDialog();
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.bravimex.white.noise.sounds", store.getDataString());

		// After Rate, a launch at 7 shows no new dialog, since the prompt is done and 7 is not a
		// multiple of 3, so the latest dialog is still the old prompt.
		prefs().edit().putInt("launch_count", 6).commit();
		launch();
		assertSame(prompt, hideSplashAndGetDialog());
	}

	@Test
	public void upsellOnTheThirdLaunchStartsAnUnpaidPurchase() {
		// A stored 2 becomes 3 on launch, the first upsell count.
		prefs().edit().putInt("launch_count", 2).commit();
		launch();
		AlertDialog upsell = hideSplashAndGetDialog();
		assertTrue(upsell.isShowing());
		click(upsell, DialogInterface.BUTTON_POSITIVE);
		// Upgrade runs the bridge purchase; it is logged as unpaid, so the user stays non-premium.
		assertTrue(ShadowLog.getLogsForTag("Billing").stream()
				.anyMatch(l -> l.msg.equals("purchase webapp_premium unpaid")));
		assertFalse(page().isPremium());
	}

	@Test
	public void themeColourRules() {
		// Unreadable text falls back to black, which is dark; #EEEEEE is light, and #202840 parses
		// but is dark.
		assertEquals(Color.BLACK, ThemeUtils.parseThemeColor("not a colour"));
		assertFalse(ThemeUtils.isLightColor("not a colour"));
		assertTrue(ThemeUtils.isLightColor("#EEEEEE"));
		assertFalse(ThemeUtils.isLightColor("#202840"));
		assertNotEquals(Color.BLACK, ThemeUtils.parseThemeColor("#202840"));
	}
}
