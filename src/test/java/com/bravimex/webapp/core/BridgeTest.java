/*
 * Calls the bridge's methods as the page would on a launched activity. It then checks the views,
 * window, preferences, permission requests and activity result that follow.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.white.noise.sounds.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

// The page's jobs through the `Android` object.
public class BridgeTest extends LaunchedApp {
	@Test
	public void pageHidesAndShowsTheSplashAndSetsItsImage() {
		launch();
		View splash = activity.findViewById(R.id.rlSplashScreen);
		page().hideSplash();
		assertEquals(View.GONE, splash.getVisibility());

		page().showSplash("Saving...");
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals("Saving...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3 by 2 PNG is sent as a base64 data URL; a width of 3 shows that the image was decoded
		// and set.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		page().setSplashImage("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
		ImageView image = activity.findViewById(R.id.ivSplashScreenImage);
		assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void pageSetsTheThemeColour() {
		launch();
		page().setAppTheme("#2E7D32");
		// The colour reaches the status bar and is saved under app_theme for the next launch.
		assertEquals(Color.parseColor("#2E7D32"), activity.getWindow().getStatusBarColor());
		assertEquals("#2E7D32", prefs().getString("app_theme", null));
	}

	@Test
	public void pageGetsAndClearsTheFileTheAppWasOpenedWith() {
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/rain.mp3")));
		// A content Uri launched with VIEW becomes the pending Uri, and clearing it leaves an
		// empty string.
		assertEquals("content://files/rain.mp3", page().getPendingUri());
		page().clearPendingUri();
		assertEquals("", page().getPendingUri());
	}

	@Test
	public void grantedCameraRequestCallsThePageBack() {
		launch();
		page().requestCameraPermission();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The bridge asks for the CAMERA permission with code 142.
		assertEquals(142, request.requestCode);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

		activity.onRequestPermissionsResult(142, request.requestedPermissions,
				new int[]{ PackageManager.PERMISSION_GRANTED });
		// Answering that request with a grant calls the page back.
		assertEquals("javascript:onCameraPermissionGranted()", lastPageCall());
	}

	@Test
	public void returnResultFinishesWithTheFileName() {
		launch();
		page().returnResult("mix.wav");
		// The activity finishes with RESULT_OK and the file name in EXTRA_TEXT.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("mix.wav", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
	}
}
