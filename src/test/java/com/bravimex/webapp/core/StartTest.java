/*
 * Checks what a plain launch leaves behind: the bundled index page loaded with the activity's own
 * bridge object under the name Android, and the splash showing Loading.... It also checks that
 * file pages can't reach other files or origins, and that links outside the app's assets are
 * handed to another app.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bravimex.white.noise.sounds.R;

import org.junit.Test;

public class StartTest extends LaunchedApp {
	@Test
	public void startLoadsThePageWithTheBridgeBehindTheSplash() {
		launch();
		// The asset URL is still the last load after launch, so nothing replaced the start page.
		assertEquals("file:///android_asset/html5/index.html", lastPageCall());
		assertSame(activity.getBridgeInterface(), shadowOf(webView()).getJavascriptInterface("Android"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
		assertEquals("Loading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
	}

	@Test
	public void onlyTheAppsOwnPagesLoadWithTheBridge() {
		launch();
		WebSettings settings = webView().getSettings();
		assertFalse(settings.getAllowFileAccessFromFileURLs());
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());

		WebViewClient client = shadowOf(webView()).getWebViewClient();
		// false lets the WebView load the asset page itself, with the bridge in place; true means
		// the activity took the link over.
		assertFalse(client.shouldOverrideUrlLoading(webView(), "file:///android_asset/html5/help.html"));
		assertTrue(client.shouldOverrideUrlLoading(webView(), "https://www.example.com/news"));
		// The link it took over must leave as an ACTION_VIEW intent carrying the same URL.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://www.example.com/news", opened.getDataString());
	}
}
