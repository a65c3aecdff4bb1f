/*
 * Drives a launched activity through key, joystick, audio-focus, permission, lifecycle and
 * render-crash events. It checks the javascript calls sent to the page, with lastPageCall holding
 * the latest URL the WebView loaded. Devices and preferences are set up before launch so the
 * activity sees them when it starts, and launching again rebuilds the activity with the new setup.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.white.noise.sounds.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLog;

// Input, audio focus, permissions, lifecycle, render crash, files migration and TV.
public class ActivityJobsTest extends LaunchedApp {
	/**
	 * Device ids; they show up as the second argument of the page's gamepad calls, '7' and '8'.
	 */
	private static final int PAD = 7;
	private static final int REMOTE = 8;

	/**
	 * Registers a device with the shadow InputManager, so events carrying its id come from a known
	 * gamepad or remote.
	 */
	private static void addDevice(int id, int sources, int keyboardType) {
		InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
		shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder()
				.setId(id).setSources(sources).setKeyboardType(keyboardType).build());
	}

	private boolean key(int action, int code, int deviceId, int source) {
		// The arguments are down time, event time, action, key code, repeat, meta state, device
		// id, scan code, flags and source.
		return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0, 0, source));
	}

	private void stick(float x) {
		// One pointer moving with only the X axis set, sent as a joystick event from PAD.
		MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, x);
		activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[]{ props }, new MotionEvent.PointerCoords[]{ coords },
				0, 0, 1f, 1f, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0));
	}

	private void clearPageCalls() {
		// Loading about:blank makes it the latest page call, so a later assert for it proves
		// nothing else was sent.
		webView().loadUrl("about:blank");
	}

	@Test
	public void gamepadAndRemoteReachThePage() {
		addDevice(PAD, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
		addDevice(REMOTE, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
		launch();

		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD, InputDevice.SOURCE_GAMEPAD));
		assertEquals("javascript:gamepadDown('a','7')", lastPageCall());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, PAD, InputDevice.SOURCE_GAMEPAD);
		assertEquals("javascript:gamepadUp('a','7')", lastPageCall());

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, PAD, InputDevice.SOURCE_GAMEPAD);
		assertEquals("javascript:gamepadDown('down','7')", lastPageCall());
		// A second down on a direction that is still held sends nothing; only the release after it
		// reaches the page.
		clearPageCalls();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, PAD, InputDevice.SOURCE_GAMEPAD);
		assertEquals("about:blank", lastPageCall());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, PAD, InputDevice.SOURCE_GAMEPAD);
		assertEquals("javascript:gamepadUp('down','7')", lastPageCall());

		// -0.6 already counts as left, -0.8 is still left and sends no repeat, and 0 releases it.
		stick(-0.6f);
		assertEquals("javascript:gamepadDown('left','7')", lastPageCall());
		clearPageCalls();
		stick(-0.8f);
		assertEquals("about:blank", lastPageCall());
		stick(0f);
		assertEquals("javascript:gamepadUp('left','7')", lastPageCall());

		int remote = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;
		// The remote's centre key is treated as button 'a' for device 8.
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, REMOTE, remote));
		assertEquals("javascript:gamepadDown('a','8')", lastPageCall());
	}

	@Test
	public void backAndMenuReachThePage() {
		launch();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:interfaceBackPress()", lastPageCall());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals("javascript:onMenuPress()", lastPageCall());
	}

	@Test
	public void audioFocusIsHeldLostAndReleasedOnPause() {
		launch();
		page().requestAudioFocus();
		assertTrue(page().hasAudioFocus());
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// Drives the focus listener the activity registered, as the system would on a permanent
		// loss.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(page().hasAudioFocus());

		page().requestAudioFocus();
		// Pausing gives focus up as well.
		controller.pause();
		assertFalse(page().hasAudioFocus());
	}

	/**
	 * A WebRTC camera request from the bundled page whose grant records the resources; deny leaves
	 * granted null.
	 */
	private static class CameraRequest extends PermissionRequest {
		String[] granted;
		public Uri getOrigin() { return Uri.parse("file:///android_asset/html5/index.html"); }
		public String[] getResources() { return new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }; }
		public void grant(String[] resources) { granted = resources; }
		public void deny() { }
	}

	@Test
	public void webRtcCameraIsGrantedOnlyWhenAllowed() {
		launch();
		CameraRequest allowed = new CameraRequest();
		// The page's request becomes an Android camera permission request with code 142, and the
		// answer to that code decides whether the request is granted.
		shadowOf(webView()).getWebChromeClient().onPermissionRequest(allowed);
		assertEquals(142, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(142, new String[]{ "android.permission.CAMERA" },
				new int[]{ PackageManager.PERMISSION_GRANTED });
		assertArrayEquals(allowed.getResources(), allowed.granted);

		CameraRequest refused = new CameraRequest();
		shadowOf(webView()).getWebChromeClient().onPermissionRequest(refused);
		activity.onRequestPermissionsResult(142, new String[]{ "android.permission.CAMERA" },
				new int[]{ PackageManager.PERMISSION_DENIED });
		assertNull(refused.granted);
	}

	@Test
	public void pauseAndResumeReachThePage() {
		launch();
		controller.pause();
		assertEquals("javascript:onPause()", lastPageCall());
		page().markResumeReady();
		page().setPlayGamesVisible(true);
		controller.resume();
		assertEquals("javascript:onResume()", lastPageCall());
	}

	@Test
	public void renderCrashRebuildsAndReloadsThePage() {
		launch();
		WebView crashed = webView();
		Object oldBridge = page();
		// The crash is reported with a null detail, and the activity must still rebuild.
		shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null);

		// Both the WebView and the bridge are new objects, and the activity hands out the new
		// bridge.
		assertNotSame(crashed, webView());
		assertNotSame(oldBridge, page());
		assertSame(activity.getBridgeInterface(), page());
		assertEquals("Reloading...", ((TextView) activity.findViewById(R.id.tvSplashLoading)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
		// The rebuilt view reloads the bundled index page while the splash shows the reload
		// message.
		assertEquals("file:///android_asset/html5/index.html", lastPageCall());
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("WebView Crash")));
	}

	@Test
	public void startMigratesTheOldFilesFolder() throws Exception {
		File old = Files.createTempDirectory("old-files").toFile();
		for (String name : new String[]{ "mix.json", "cache", "audio" }) {
			Files.write(new File(old, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		}
		// commit writes at once, so the activity reads the old folder path on launch.
		prefs().edit().putBoolean("has_init_folder", true).putString("init_folder_path", old.getPath()).commit();
		launch();

		File files = activity.getFilesDir();
		// mix.json is copied into the files folder, cache and audio are not, and the migration
		// flag is cleared.
		assertEquals("mix.json", new String(Files.readAllBytes(new File(files, "mix.json").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(files, "cache").exists());
		assertFalse(new File(files, "audio").exists());
		assertFalse(prefs().getBoolean("has_init_folder", true));
	}

	@Test
	public void tvIsDarkWithoutBannerAndPhoneLocksOrientation() {
		launch();
		// A phone launch locks the orientation.
		assertTrue(activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		// Switching the UI mode to television and launching again gives the TV path: a TV
		// analytics event after hideSplash, a dark theme, fullscreen and no ad views.
		shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		launch();
		page().hideSplash();
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("event TV App / Opened")));
		assertTrue(page().isDarkTheme());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildCount());
	}
}
