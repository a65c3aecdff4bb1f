package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.bravimex.white.noise.sounds.R;

import org.junit.Test;

public class StartTest extends LaunchedApp {
	@Test
	public void startLoadsThePageWithTheBridgeBehindTheSplash() {
		launch();
		assertEquals("file:///android_asset/html5/index.html", lastPageCall());
		assertSame(activity.getBridgeInterface(), shadowOf(webView()).getJavascriptInterface("Android"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
		assertEquals("Loading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
	}
}
