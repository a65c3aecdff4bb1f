/*
 * Manual runner, not a check: it starts WebAppActivity from MAIN, or from a VIEW intent when the
 * launch.data property is set, and prints what loaded, whether the bridge is registered and the
 * splash state. It then makes the two calls the page makes on load and prints the splash, the
 * banner and the last toast. It asserts nothing, so it passes unless something throws.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.white.noise.sounds.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Starts the app as Android does and prints what it shows: mvn -q test -Dtest=RunApp [-Dlaunch.data=amk://CODE]
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String data = System.getProperty("launch.data");
		// An empty property counts as absent, so -Dlaunch.data= with no value still launches from
		// MAIN.
		if (data != null && !data.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		}
		WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
		// Runs main-thread tasks due within 100 ms, as LaunchedApp.launch does, so the printed
		// state matches what the tests see.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
		ShadowWebView shadow = shadowOf(webView);
		View splash = activity.findViewById(R.id.rlSplashScreen);
		System.out.println("Loaded: " + shadow.getLastLoadedUrl());
		// Compared by identity: true only when the registered object is the very one the activity
		// hands out.
		System.out.println("Android bridge registered: " + (shadow.getJavascriptInterface("Android") == activity.getBridgeInterface()));
		System.out.println("Splash: \"" + ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText() + "\", "
				+ (splash.getVisibility() == View.VISIBLE ? "visible" : "hidden"));

		// What index.html does on load; Robolectric's WebView runs no JavaScript.
		WebAppInterface page = (WebAppInterface) shadow.getJavascriptInterface("Android");
		page.hideSplash();
		page.markResumeReady();
		ViewGroup banner = activity.findViewById(R.id.ad_container);
		// The banner counts as shown only when its container is visible and also holds a child
		// view.
		System.out.println("After the page's hideSplash: splash " + (splash.getVisibility() == View.VISIBLE ? "visible" : "hidden")
				+ ", banner " + (banner.getVisibility() == View.VISIBLE && banner.getChildCount() > 0 ? "shown" : "not shown"));
		// Runs any main-thread work the two page calls posted, so a toast they queue is the one
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		// Prints null when no toast has been shown.
		System.out.println("Last Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
