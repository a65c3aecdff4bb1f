/*
 * Base for Robolectric tests that start WebAppActivity through its whole lifecycle and then
 * inspect the WebView's JavaScript bridge and the last URL it loaded. A subclass must call launch
 * first, because it fills controller and activity, and webView, page and lastPageCall all read
 * through activity. After each test the static BillingStore.PAID set is emptied, so a SKU marked
 * paid in one test cannot make a purchase answer paid in the next.
 */
package com.bravimex.webapp.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bravimex.white.noise.sounds.R;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import billing.BillingStore;

// Launches WebAppActivity as Android does, and reads what the page is sent.
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
	protected ActivityController<WebAppActivity> controller;
	protected WebAppActivity activity;

	@After
	public void storeUnpaid() {
		BillingStore.PAID.clear();
	}

	protected WebAppActivity launch(Intent intent) {
		// setup() runs create, start, post-create, resume and visible in that order, as a real
		// start does, and the controller is kept for any later lifecycle steps.
		controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
		activity = controller.get();
		// Work the activity posted to the main thread during start, if due within the next 100 ms
		// of Robolectric's clock, has run before the caller looks at any state.
		idle(100);
		return activity;
	}

	protected WebAppActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	protected static void idle(long millis) {
		// idleFor moves the test clock forward and runs every main-thread task due by then, so
		// idle(0) runs only what is already due, such as answers posted with Handler.post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected WebView webView() {
		// The WebView is taken as the first child of the wvHolder container, so this cast throws
		// if a view of another type is added ahead of it.
		return (WebView) ((ViewGroup) activity.findViewById(R.id.wvHolder)).getChildAt(0);
	}

	// The object the page calls as `Android`.
	protected WebAppInterface page() {
		// getJavascriptInterface gives the object registered with addJavascriptInterface under
		// that name, or null if none was added.
		return (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
	}

	// The last URL or javascript: call loaded into the WebView.
	protected String lastPageCall() {
		return shadowOf(webView()).getLastLoadedUrl();
	}
}
