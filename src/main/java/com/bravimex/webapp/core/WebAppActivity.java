/*
 * Runs a bundled or hosted HTML5 app inside a WebView and links it to native billing, ads, scores,
 * analytics, audio focus, runtime permissions and gamepad or remote input. onCreate detects TV
 * mode, applies the theme, reads the launch intent, starts the purchase manager and migrates old
 * files. finishInit then chooses ad ids, builds the WebView and its "Android" bridge, and loads
 * the start URL after a short delay. Native code calls into the page by loading "javascript:" URLs
 * through runJavascript, so the page must define functions such as gamepadDown, onPause and
 * interfaceBackPress. Lifecycle callbacks fan out to ads, billing, the bridge and the scores
 * client, each null-guarded because some exist only after setup.
 */
package com.bravimex.webapp.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;

import base.BaseActivity;
import billing.PurchaseManager;
import com.bravimex.apps.library.PremiumChecker;
import com.bravimex.white.noise.sounds.R;
import games.ScoresClient;
import helpers.AdController;
import helpers.AdLoader;
import helpers.Analytics;
import helpers.AppConfig;
import helpers.InterstitialAds;
import helpers.LaunchIntentParser;
import helpers.MarketHelper;
import helpers.ThemeUtils;

public class WebAppActivity extends BaseActivity {
	// Audio focus
	AudioManager audioManager;
	/**
	 * Keeps audioFocusHeld in step with the system. A permanent loss also abandons the request so
	 * no more callbacks arrive. A transient loss only clears the flag, and a later AUDIOFOCUS_GAIN
	 * callback sets it again. Any other focus code, such as a duck request, leaves the flag
	 * unchanged.
	 */
	AudioManager.OnAudioFocusChangeListener  audioFocusListener =
			new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					switch (focusChange) {
						case AudioManager.AUDIOFOCUS_GAIN:
							audioFocusHeld = true;
							break;
						case AudioManager.AUDIOFOCUS_LOSS:
							// Lost audio focus permanently.
							audioManager.abandonAudioFocus(audioFocusListener);
							audioFocusHeld= false;
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							// Lost audio focus, but will gain it back, EG notification ding
							audioFocusHeld = false;
							break;
					}
				} };

	/**
	 * Replaced on every setupWebView call and set to null when the render process dies or the
	 * WebView is destroyed, which is why every use checks it for null first.
	 */
	private WebAppInterface bridge;
	private PurchaseManager purchaseManager;

	private WebAppApplication app;

	private FrameLayout overlayLayer;
	private FrameLayout overlayLayout;
	private ArrayList<MenuEntry> menuItems;
	private AppConfig config;
	private Analytics analytics;

	// Permissions
	private PermissionRequest pendingCameraRequest;
	/**
	 * Each pending request is held only between onPermissionRequest and the matching
	 * onRequestPermissionsResult, which clears it whatever the outcome.
	 */
	private PermissionRequest pendingAudioRequest;

	private MarketHelper marketHelper;

	/**
	 * One options-menu entry. When noIcon is set, the entry is added as plain text with no icon
	 * and no action-bar placement.
	 */
	private class MenuEntry {
		public String label;
		public int iconResId;
		public boolean noIcon;
	}

	/**
	 * Records which directions and triggers are currently held for one device. Down is then sent
	 * once when a direction starts and up once when it ends, although the stick keeps sending
	 * motion events while held. The d-pad and the left stick share the same four direction flags.
	 */
	private class GamepadState {
		public boolean up = false;
		public boolean down = false;
		public boolean left = false;
		public boolean right = false;
		public boolean rightUp = false;
		public boolean rightDown = false;
		public boolean rightLeft = false;
		public boolean rightRight = false;
		public boolean leftTrigger = false;
		public boolean rightTrigger = false;
	}

	/**
	 * Points at the upper or the lower container, chosen in finishInit by banner_ad_on_top, and is
	 * handed to the bridge in setupWebView.
	 */
	private RelativeLayout adContainer;
	private boolean noAds = false;
	private String storeId;
	private String apeMarketId;
	private String admobAppId;
	private String admobId;
	private String admobInterstitialId;
	private String facebookBannerId;
	private String mobfoxId;
	private String amazonId;
	/**
	 * Throughout this class the string "0" means "not configured" for ids read from resources.
	 */
	private String colorTvId = "0";
	private String deepLink = "0";
	private InterstitialAds interstitialAds;
	/**
	 * toggleOverlay does nothing while this is false.
	 */
	boolean overlayEnabled = false;
	boolean fullGameMode = false;
	/**
	 * lockOrientation sets this only when it locks one of the landscape orientations.
	 */
	private boolean forcedOrientation = false;
	private AdController adController;
	private PremiumChecker premiumStatus;
	private ScoresClient gamesClient;
	private boolean resumed = false;
	private boolean isTv = false;

	private ArrayList<Integer> gamepadIds;
	private ArrayList<Integer> keyboardIds;
	/**
	 * Keyed by device id and rebuilt from scratch by refreshGamepads, so held states are forgotten
	 * on every resume.
	 */
	private TreeMap<Integer, GamepadState> gamepadStates;
	private boolean audioFocusHeld = false;
	private boolean pendingRestore = false;
	private String appTheme;
	/**
	 * onCreateOptionsMenu reads this to pick a dark or a white icon tint.
	 */
	public String tintColor = "#333333";

	private CoreWebView webView;
	private DisplayMetrics metrics;
	private File appDir;
	private Uri pendingUri;
	private String startUrl;
	private AdLoader adLoader;
	private String filesPath = null;
	private boolean renderCrashed = false;
	private String deviceType = "none";
	/**
	 * Stays at high density until onCreate stores the real densityDpi, and dpToPx scales by it.
	 */
	private float pixelDensity = DisplayMetrics.DENSITY_HIGH;
	/**
	 * onResume calls the page's onResume only after markResumeReady has set this.
	 */
	private boolean resumeReady = false;
	private boolean adFree = false;
	private boolean playGamesVisible = false;

	// Permission callback, for when allowing the camera or microphone.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 142 (camera) and 143 (microphone) come from AppChromeClient.onPermissionRequest.
		// Any other code is passed to both the bridge and config, so their own codes must avoid
		// these two.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 142: {
				// A cancelled dialog can give an empty result array, so the length check makes
				// that count as a denial.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User allowed camera, grant it to WebRTC
					if (pendingCameraRequest != null) {
						pendingCameraRequest.grant(pendingCameraRequest.getResources());
					} else if (bridge != null) {
						bridge.onCameraPermissionGranted();
					}
				} else if (pendingCameraRequest != null) {
					pendingCameraRequest.deny();
				}
				pendingCameraRequest = null;
				break;
			}
			case 143: {
				// Only the first result decides, which is RECORD_AUDIO because it comes first in
				// the array requested.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// User allowed microphone, grant it to WebRTC
					if (pendingAudioRequest != null) {
						pendingAudioRequest.grant(pendingAudioRequest.getResources());
					}
				} else if (pendingAudioRequest != null) {
					pendingAudioRequest.deny();
				}
				pendingAudioRequest = null;
				break;
			}
			default: {
				// Give bridge request codes a pass through.
				if (bridge != null) {
					bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				if (config != null) {
					config.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}

	// Basic config getters.
	public String getBuildFlavor() {
		return config.getBuildFlavor();
	}
	public String getAppKey() {
		return config.getAppKey();
	}


	/**
	 * Checks are tried in order: the full game mode flag, demo_mode "Y", the purchase manager,
	 * then the premium checker. The first true result wins. Both managers are null-checked because
	 * onCreate builds the premium checker before the purchase manager.
	 */
	public boolean isPremium() {
		if (fullGameMode) return true;

		if (getString(R.string.demo_mode).contentEquals("Y")) {
			return true;
		}

		if (purchaseManager != null && purchaseManager.isPremium()) {
			if (purchaseManager == null) {
				Log.d("getIsPremium", "YEAH ITS NULL");
			}

			return true;
		}

		if (premiumStatus != null && premiumStatus.isPremium()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTv() {
		return isTv;
	}

	public boolean isAdFree() {
		return adFree;
	}

	public boolean isNoAds() {
		return noAds;
	}

	public boolean isDarkTheme() {
		// A TV is always dark. Otherwise the dark_theme resource decides, unless sys_def_theme is
		// set on API 29+, where the system night mode wins. For example, with dark_theme false and
		// night mode on, the result is true.
		if (isTv) { return true; }

		boolean darkTheme = getResources().getBoolean(R.bool.dark_theme);
		if (getResources().getBoolean(R.bool.sys_def_theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
					== Configuration.UI_MODE_NIGHT_YES) {
				darkTheme = true;
			} else {
				darkTheme = false;
			}
		}

		return darkTheme;
	}


	/**
	 * Store "3" sends the script as a loaded "javascript:" URL. Every other store uses
	 * evaluateJavascript with no result callback. Both paths do nothing while webView is null.
	 */
	public void evaluateScript(String script) {
		if (config.getStoreId().contentEquals("3")) {
			runJavascript("javascript:" + script);
		} else {
			if (webView != null) {
				webView.evaluateJavascript(script, null);
			}
		}
	}

	public Analytics getAnalytics() {
		return analytics;
	}

	public WebAppInterface getBridgeInterface() {
		return bridge;
	}

	public PremiumChecker getPremiumManager() {
		return premiumStatus;
	}

	public ScoresClient getGamesClient() {
		return gamesClient;
	}


	private boolean firstLaunch = true;

	// Some things to setup after the host UI is generated.
	private void finishInit(final String filesDir, String appTheme) {
		Log.d("WAC", "FINISH INIT");

		storeId = config.getStoreId();
		apeMarketId = getString(R.string.ape_market_id);
		admobAppId = getString(R.string.admob_app);
		admobId = getString(R.string.admob_id);
		admobInterstitialId = getString(R.string.admob_interstitial);
		facebookBannerId = getString(R.string.facebook_banner_placement_new);
		mobfoxId = getString(R.string.mobfox_id);
		amazonId = getString(R.string.amazon_id);

		colorTvId = "0";
		// Only stores "2" and "3" get a colorTvId; every other store keeps "0".
		if (config.getStoreId().contentEquals("2")) {
			colorTvId = getString(R.string.colortv_gplay);
		}

		if (config.getStoreId().contentEquals("3")) {
			colorTvId = getString(R.string.colortv_amazon);
		}

		// Scores and achievements
		if (!getString(R.string.ape_apps_scores_id).contentEquals("0")) {
			gamesClient = new ScoresClient(this,
					config.getStoreId(), config.getAppKey(),
					getString(R.string.ape_apps_scores_id),
					getString(R.string.google_play_game_id), isTv()
			);
			gamesClient.setConnectionListener(gamesListener);
		}

		appDir = new File(filesDir);
		// This is only a first value. setupAds reads it again for store "2" and forces it to false
		// for other stores.
		noAds = getResources().getBoolean(R.bool.gplay_no_ads_period);

		// (App Bar)
		adContainer = findViewById(getResources().getBoolean(R.bool.banner_ad_on_top) ?
				R.id.ad_container_upper : R.id.ad_container);

		// When transparency is allowed, the base layout pads itself for the system bars and does
		// not clip its children to that padding, so content can still draw under the translucent
		// bars.
		if (isTransparencyAllowed()) {
			ConstraintLayout baseLayout = findViewById(R.id.base_layout_view);
			baseLayout.setFitsSystemWindows(true);
			baseLayout.setClipToPadding(false);
		}

		prepareLayout();
		setupWebView();
		startUrl = "file:///android_asset/html5/index.html";

		// The hosted path is built from the lower-cased app name with spaces turned into hyphens,
		// then the TV flag and the store id. For example, "My App" on a TV with store "2" gives
		// the segments my-app/androidhost/1/2/.
		if (getString(R.string.run_from_server).contentEquals("1")) {
			// Hosted version.
			startUrl = "https://www.hosting.example/"
					+ getString(R.string.app_name).toLowerCase().replace(" ", "-")
					+ "/androidhost/" + (isTv ? "1" : "0")
					+ "/" + config.getStoreId() + "/";
		}
		// Locks the current orientation only when banner ads may show to a non-premium user.
		if (!isPremium() && getString(R.string.disable_banners).contentEquals("N")) {
			lockOrientation();
		}
		adLoader = new AdLoader(this);
		setupAds();

		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

		// Loading is posted 100 ms later instead of being done at once.
		new Handler().postDelayed(() -> loadStartUrl(), 100);
	}

	/**
	 * Also used after a render-process crash to reload the rebuilt WebView.
	 */
	private void loadStartUrl() {
		runJavascript(startUrl);
	}

	// Refresh play games button.
	public void refreshPlayGamesButton() {
		// The body runs on the UI thread because the scores listener may call it from elsewhere.
		// "true" means the sign-in button should show: not a TV, store "2", a game id set, and a
		// scores client that is not signed in. Nothing is sent unless the page has set
		// playGamesVisible.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String connected = "false";

				if (!isTv
						&& config != null
						&& config.getStoreId().contentEquals("2")
						&& !getString(R.string.google_play_game_id).contentEquals("0")
						&& gamesClient != null
						&& !gamesClient.isSignedIn()) {
					connected = "true";
				}

				if (playGamesVisible) {
					runJavascript("javascript:setPlayGamesButtonVisible(" + connected + ")");
				}
			}
		});
	}

	private ScoresClient.ConnectionListener gamesListener = new ScoresClient.ConnectionListener() {
		@Override
		public void onConnectionChanged(Boolean result) {
			refreshPlayGamesButton();
		}
	};

	/**
	 * Premium users return at once, which leaves adController and interstitialAds null and never
	 * calls bridge.setAds. For store "2", the kid-glove flag or the no-ads period makes both
	 * adFree and noAds true. Every other store forces noAds to false.
	 */
	private void setupAds() {
		Log.d("Web App Core", "GOOSE UP ADS");
		if (isPremium()) {
			Log.d("Web App Core", "WE ARE PREMIUM");
			return;
		}

		boolean gAdmob = false;
		if (config.getStoreId().contentEquals("2")) {
			noAds = getResources().getBoolean(R.bool.gplay_no_ads_period);
			if (getResources().getBoolean(R.bool.kid_glove_advertising) || noAds) {
				adFree = true;
				noAds = true;
			}

			// gPlay-exclusive AdMob.
			if (getResources().getBoolean(R.bool.admob_gplay_only)) {
				gAdmob = true;
			}
		} else {
			noAds = false;
		}

		if (config.getStoreId().contentEquals("3") && gAdmob) {
			admobId = "0";
			admobInterstitialId = "0";
		}

		// Created even when some ids are "0". Extra networks are added only off TV, only when
		// their id is set, and not on store "2" when disable_recent_apps is "Y". The mobfox id is
		// also skipped when adFree is set.
		interstitialAds = new InterstitialAds(this,
				config.getStoreId(),
				admobInterstitialId,
				colorTvId,
				config.getPublisherId()
		);
		interstitialAds.init();
		if (!isTv) {
			if (!amazonId.contentEquals("0")) {
				if (!(config.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))) {
					interstitialAds.setAmazonId(amazonId);
				} else {
					Log.d("Web App Core", "AMAZON BLOCKED");
				}
			}


			if (!adFree && !mobfoxId.contentEquals("0")) {
				if (!(config.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))) {
					interstitialAds.setMobfoxId(mobfoxId);
				} else {
					Log.d("Web App Core", "MOBFOX BLOCKED");
				}

			}
		}

		// The banner controller gets the same network rules as the interstitials, with the
		// facebook banner id added only off TV when it is set.
		adController = new AdController(this,
				config.getStoreId(), config.getPublisherId(),
				admobAppId, admobId, adFree, adLoader
		);
		adController.setAnalytics(analytics);

		if (!isTv) {
			if (!amazonId.contentEquals("0")) {
				if (!(config.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))) {
					adController.setAmazonId(amazonId);
				} else {
					Log.d("Web App Core", "AMAZON BLOCKED");
				}
			}

			if (!adFree && !mobfoxId.contentEquals("0")) {
				if (!(config.getStoreId().contentEquals("2") && getString(R.string.disable_recent_apps).contentEquals("Y"))) {
					adController.setMobfoxId(mobfoxId);
				} else {
					Log.d("Web App Core", "MOBFOX BLOCKED");
				}
			}

			if (!facebookBannerId.contentEquals("0")) {
				adController.setFacebookBannerId(facebookBannerId);
			}
		}

		// setupWebView built the bridge while both ad objects were still null, so this hands it
		// the real ones.
		bridge.setAds(adController, interstitialAds);
	}

	/* === CONFIG CALLBACK STUFFS === */

	public int dpToPx(int dp) {
		return Math.round(dp * (pixelDensity / DisplayMetrics.DENSITY_DEFAULT));
	}

	public boolean hasAudioFocus() {
		return audioFocusHeld;
	}

	public String getDeepLink() {
		return deepLink;
	}

	// Requests audio focus.
	public void requestAudioFocus() {
		// audioManager is only set near the end of finishInit, so a call before that does nothing.
		if (audioManager == null) { return; }

		int result = audioManager.requestAudioFocus(audioFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// The flag changes only when focus is granted at once. A refused request leaves the flag
		// as it was.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocusHeld = true;
		}
	}

	public void hideOverlayLayer() {
		if (overlayLayer != null) {
			overlayLayer.setVisibility(View.GONE);
		}
	}

	public boolean isFirstLaunch() {
		return false;
	}

	// Releases audio focus.
	public void abandonAudioFocus() {
		if (audioManager == null) { return; }

		// The flag is cleared only when the abandon call reports success.
		if (audioManager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioFocusHeld = false;
		}
	}


	public boolean canPurchasePremium() {
		// Returns false for premium users, for store "2" with neither a subscription nor a premium
		// SKU, and for store "3" without a premium SKU. For every store it also returns false when
		// paypal_id is "0".
		if (isPremium()) { return false; }

		if (config.getStoreId().contentEquals("2")
				&& getString(R.string.gplay_sub_id).contentEquals("0")
				&& getString(R.string.gplay_premium_sku).contentEquals("0")) {
			return false;
		}

		if (config.getStoreId().contentEquals("3")
				&& getString(R.string.amazon_premium_sku).contentEquals("0")) {
			return false;
		}

		if (getString(R.string.paypal_id).contentEquals("0")) {
			return false;
		}

		return true;
	}

	public void onBillingEvent(String action, String label, String value,
							   String uri, boolean events) {
	}

	public void onEventTracked(String category, String action, boolean events) {
	}

	public void onMessageReceived(String title, String message) {
	}

	// Sends an analytics event, only when running from the bundled assets.
	public void trackEvent(String category, String action, String label, boolean interactive) {
		// Matches onCreate, which starts analytics only when run_from_server is "0".
		if (getString(R.string.run_from_server).contentEquals("0")) {
			if (analytics != null) {
				analytics.trackEvent(category, action, label, interactive);
			}
		}
	}

	public void reportMarketEvent(String category, String action, String label) {
		if (marketHelper != null) {
			try {
				// Any exception from the send is printed and not rethrown, so a failed report
				// never reaches the page.
				marketHelper.sendEvent(config.getAppKey(), category, action, label);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Navs to leaderboards.
	public void showLeaderboards() {
		if (gamesClient != null) {
			gamesClient.showLeaderboards();
		}
	}

	// Activity result proxy.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The bridge sees every result first, and the scores client only sees code 114. The
		// purchase manager gets every result with no null check, so it must exist by now; onCreate
		// creates it.
		if (bridge != null) {
			bridge.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode == 114) {
			if (gamesClient != null) {
				gamesClient.onActivityResult(requestCode, resultCode, data);
			}
		}

		purchaseManager.onActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Orientation helper.
	private void lockOrientation() {
		// Combines the current rotation with the current screen size to pick one of four fixed
		// orientations. For example, ROTATION_90 on a 2400×1080 screen gives landscape, while
		// ROTATION_90 with width below height gives reverse portrait. The default branch covers
		// ROTATION_0.
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		int width = size.x;

		switch (rotation) {
			case Surface.ROTATION_90:
				if (width > height) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					forcedOrientation = true;
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				break;
			case Surface.ROTATION_180:
				if (height > width) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					forcedOrientation = true;
				}
				break;
			case Surface.ROTATION_270:
				if (width > height) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					forcedOrientation = true;
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			default:
				if (height > width) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					forcedOrientation = true;
				}
		}
	}

	@Override
	public void onPause() {
		// Ads pause first, then the page's onPause runs, then audio focus is released and the
		// bridge is paused, all before super.onPause.
		resumed = false;

		// Pause ad services.
		if (adController != null) {
			adController.pause();
		}
		if (interstitialAds != null) {
			interstitialAds.pause();
		}

		runJavascript("javascript:onPause()");

		// Release audio.
		abandonAudioFocus();
		if (bridge != null) {
			bridge.onPause();
		}


		super.onPause();

		// pauseTimers acts on every WebView in the process. It is skipped for store "3" and done
		// only when pause_timers_on_pause is set, and onResume mirrors the same conditions.
		if (config != null && !config.getStoreId().contentEquals("3") && webView != null) {
			Log.d("WebAppCore", "pause webview");
			if (getResources().getBoolean(R.bool.pause_timers_on_pause)) {
				webView.pauseTimers();
			}
		}

	}

	/**
	 * Replaces all three collections, so held states reset. It runs on every resume and whenever a
	 * key arrives from an unlisted keyboard-source device.
	 */
	private void refreshGamepads() {
		int[] devices = InputDevice.getDeviceIds();
		gamepadIds = new ArrayList<>();
		keyboardIds = new ArrayList<>();
		gamepadStates = new TreeMap<>();
		for (int i = 0; i < devices.length; i++) {
			InputDevice device = InputDevice.getDevice(devices[i]);
			int sources = device.getSources();
			// The class bits on the right are already part of the two source constants, so this
			// test only requires that the device reports both gamepad and joystick sources.
			boolean isGamepad = (sources & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) ==
					(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK |
							InputDevice.SOURCE_CLASS_BUTTON | InputDevice.SOURCE_CLASS_JOYSTICK);
			if (isGamepad) {
				gamepadIds.add(devices[i]);
				gamepadStates.put(devices[i], new GamepadState());
			}

			boolean isKeyboard = (sources & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD)) ==
					(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);

			// Only non-alphabetic keyboards that also report a d-pad source are listed, such as TV
			// remotes. Full typing keyboards are left to the WebView.
			if (isKeyboard && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) {
				keyboardIds.add(devices[i]);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Intercept back and back on gamepads, to control web overlay menu.
		if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
				overlayLayout.setVisibility(View.GONE);
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		} else {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				Log.d("Web App Core", "BACK PRESS");
				runJavascript("javascript:interfaceBackPress()");
				Log.d("Web App Core", "BACK PRESS RETURN TRUE");
				return true;
			}

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				for (int deviceId : gamepadIds) {
					if (deviceId == event.getDeviceId()) {
						// Gamepad button keypresses
						if (handleGamepadButtonDown(event.getKeyCode(), deviceId)) {
							return true;
						}
					}
				}
				boolean handledKeyboard = false;

				// Compares the whole source value for equality, so it is true only for events
				// whose source is exactly keyboard plus d-pad.
				boolean isKeyboard = event.getSource() == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
				for (int keyId : keyboardIds) {
					if (keyId == event.getDeviceId()) {
						handledKeyboard = true;

						if (handleGamepadKeyDown(event.getKeyCode(), keyId)) {
							return true;
						}
					}
				}

				// Unknown keyboard device.
				if (isKeyboard && !handledKeyboard) {
					// Check input devices again to see if we missed one.
					refreshGamepads();
				}

				if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
					// When use_toolbar is "1", the page toggles its own toolbar. Otherwise the
					// native overlay toggles and the page is told about the press.
					if (getString(R.string.use_toolbar).contentEquals("1")) {
						runJavascript("javascript:toggleToolbar()");
					} else {
						toggleOverlay();
						runJavascript("javascript:onMenuPress()");
					}

					return true;
				}
			}

			if (event.getAction() == KeyEvent.ACTION_UP) {
				for (int deviceId : gamepadIds) {
					if (deviceId == event.getDeviceId()) {
						// Gamepad button keypresses
						if (handleGamepadButtonUp(event.getKeyCode(), deviceId)) {
							return true;
						}
					}
				}

				for (int keyId : keyboardIds) {
					if (keyId == event.getDeviceId()) {
						if (handleGamepadKeyUp(event.getKeyCode(), keyId)) {
							return true;
						}
					}
				}
			}
		}

		// Posted to the UI queue, so it runs after this dispatch and gives focus back to the
		// page's appFrame iframe for later keys.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runJavascript("javascript:appFrame.contentWindow.focus()");
			}
		});

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Only ACTION_MOVE events from a listed gamepad are handled here. The axis handler's
		// result is returned directly, so unconsumed stick events do not reach super.
		if (overlayLayout != null && overlayLayout.getVisibility() == View.VISIBLE) {
			return super.onGenericMotionEvent(event);
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			for (int deviceId : gamepadIds) {
				if (deviceId == event.getDeviceId()) {
					return handleGamepadAxes(event, deviceId);
				}
			}
		}

		return super.onGenericMotionEvent(event);
	}

	public boolean isRenderCrashed() {
		return renderCrashed;
	}

	// Gamepad button keypress helpers.
	private boolean handleGamepadButtonDown(int keyCode, int deviceId) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
				sendGamepadDown("a", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_B:
				sendGamepadDown("b", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_X:
				sendGamepadDown("x", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_Y:
				sendGamepadDown("y", Integer.toString(deviceId));
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (!gamepadStates.get(deviceId).left) {
					sendGamepadDown("left", Integer.toString(deviceId));
					gamepadStates.get(deviceId).left = true;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (!gamepadStates.get(deviceId).right) {
					sendGamepadDown("right", Integer.toString(deviceId));
					gamepadStates.get(deviceId).right = true;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (!gamepadStates.get(deviceId).up) {
					sendGamepadDown("up", Integer.toString(deviceId));
					gamepadStates.get(deviceId).up = true;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (!gamepadStates.get(deviceId).down) {
					sendGamepadDown("down", Integer.toString(deviceId));
					gamepadStates.get(deviceId).down = true;
				}
				return true;

			case KeyEvent.KEYCODE_BUTTON_SELECT:
				sendGamepadDown("select", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_START:
				sendGamepadDown("start", Integer.toString(deviceId));
				return true;

			case KeyEvent.KEYCODE_BUTTON_L1:
				sendGamepadDown("lb", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_R1:
				sendGamepadDown("rb", Integer.toString(deviceId));
				return true;

			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				sendGamepadDown("ls", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				sendGamepadDown("rs", Integer.toString(deviceId));
				return true;
		}

		return false;
	}

	/**
	 * Mirrors the down handler. D-pad directions send up only if they were recorded as held, so a
	 * release the down handler never saw is ignored.
	 */
	private boolean handleGamepadButtonUp(int keyCode, int deviceId) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A:
				sendGamepadUp("a", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_B:
				sendGamepadUp("b", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_X:
				sendGamepadUp("x", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_Y:
				sendGamepadUp("y", Integer.toString(deviceId));
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (gamepadStates.get(deviceId).left) {
					sendGamepadUp("left", Integer.toString(deviceId));
					gamepadStates.get(deviceId).left = false;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (gamepadStates.get(deviceId).right) {
					sendGamepadUp("right", Integer.toString(deviceId));
					gamepadStates.get(deviceId).right = false;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (gamepadStates.get(deviceId).up) {
					sendGamepadUp("up", Integer.toString(deviceId));
					gamepadStates.get(deviceId).up = false;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (gamepadStates.get(deviceId).down) {
					sendGamepadUp("down", Integer.toString(deviceId));
					gamepadStates.get(deviceId).down = false;
				}
				return true;

			case KeyEvent.KEYCODE_BUTTON_SELECT:
				sendGamepadUp("select", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_START:
				sendGamepadUp("start", Integer.toString(deviceId));
				return true;

			case KeyEvent.KEYCODE_BUTTON_L1:
				sendGamepadUp("lb", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_R1:
				sendGamepadUp("rb", Integer.toString(deviceId));
				return true;

			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				sendGamepadUp("ls", Integer.toString(deviceId));
				return true;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				sendGamepadUp("rs", Integer.toString(deviceId));
				return true;
		}

		return false;
	}

	// Keyboard / remote keys fallback, if using them to control the interface.
	private boolean handleGamepadKeyDown(int keyCode, int deviceId) {
		String button = null;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				button = "right";
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				button = "down";
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				button = "left";
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				button = "up";
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				button = "a";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				button = "start";
				break;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				button = "lb";
				break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				button = "rb";
				break;
		}

		if (button == null) { return false; }

		sendGamepadDown(button, Integer.toString(deviceId));
		return true;
	}

	private boolean handleGamepadKeyUp(int keyCode, int deviceId) {
		String button = null;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				button = "right";
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				button = "down";
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				button = "left";
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				button = "up";
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				button = "a";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				button = "start";
				break;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				button = "lb";
				break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				button = "rb";
				break;
		}

		if (button == null) { return false; }

		sendGamepadUp(button, Integer.toString(deviceId));
		return true;
	}

	// Gamepad joystick primitive.
	private boolean handleGamepadAxes(MotionEvent event, int deviceId) {
		if (gamepadStates == null) { return false; }

		for (int id : gamepadIds) {
			if (id == event.getDeviceId()) {
				if (event.getAxisValue(MotionEvent.AXIS_X) < -0.45f) {
					if (!gamepadStates.get(id).left) {
						gamepadStates.get(id).left = true;
						sendGamepadDown("left", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).left) {
						gamepadStates.get(id).left = false;
						sendGamepadUp("left", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_X) > 0.45f) {
					if (!gamepadStates.get(id).right) {
						gamepadStates.get(id).right = true;
						sendGamepadDown("right", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).right) {
						gamepadStates.get(id).right = false;
						sendGamepadUp("right", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_Y) < -0.45f) {
					if (!gamepadStates.get(id).up) {
						gamepadStates.get(id).up = true;
						sendGamepadDown("up", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).up) {
						gamepadStates.get(id).up = false;
						sendGamepadUp("up", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_Y) > 0.45f) {
					if (!gamepadStates.get(id).down) {
						gamepadStates.get(id).down = true;
						sendGamepadDown("down", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).down) {
						gamepadStates.get(id).down = false;
						sendGamepadUp("down", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_Z) < -0.45f) {
					if (!gamepadStates.get(id).rightLeft) {
						gamepadStates.get(id).rightLeft = true;
						sendGamepadDown("rleft", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).rightLeft) {
						gamepadStates.get(id).rightLeft = false;
						sendGamepadUp("rleft", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_Z) > 0.45f) {
					if (!gamepadStates.get(id).rightRight) {
						gamepadStates.get(id).rightRight = true;
						sendGamepadDown("rright", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).rightRight) {
						gamepadStates.get(id).rightRight = false;
						sendGamepadUp("rright", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_RZ) < -0.45f) {
					if (!gamepadStates.get(id).rightUp) {
						gamepadStates.get(id).rightUp = true;
						sendGamepadDown("rup", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).rightUp) {
						gamepadStates.get(id).rightUp = false;
						sendGamepadUp("rup", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_RZ) > 0.45f) {
					if (!gamepadStates.get(id).rightDown) {
						gamepadStates.get(id).rightDown = true;
						sendGamepadDown("rdown", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).rightDown) {
						gamepadStates.get(id).rightDown = false;
						sendGamepadUp("rdown", Integer.toString(id));
						return true;
					}
				}

				// The left trigger counts as pressed when either LTRIGGER or BRAKE passes the dead
				// zone, so both kinds of controller map to "lt".
				if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > 0.45f ||
						event.getAxisValue(MotionEvent.AXIS_BRAKE) > 0.45f) {
					if (!gamepadStates.get(id).leftTrigger) {
						gamepadStates.get(id).leftTrigger = true;
						sendGamepadDown("lt", Integer.toString(id));
						return true;
					}
				} else {
					if (gamepadStates.get(id).leftTrigger) {
						gamepadStates.get(id).leftTrigger = false;
						sendGamepadUp("lt", Integer.toString(id));
						return true;
					}
				}

				if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > 0.45f ||
						event.getAxisValue(MotionEvent.AXIS_THROTTLE) > 0.45f ||
						event.getAxisValue(MotionEvent.AXIS_GAS) > 0.45f) {
					if (!gamepadStates.get(id).rightTrigger) {
						gamepadStates.get(id).rightTrigger = true;
						sendGamepadDown("rt", Integer.toString(id));
						return true;
						}
				} else {
					if (gamepadStates.get(id).rightTrigger) {
						gamepadStates.get(id).rightTrigger = false;
						sendGamepadUp("rt", Integer.toString(id));
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Builds gamepadDown('<button>','<id>'). The button is always a fixed name from this class and
	 * the id is an integer, so no escaping is needed. The call is posted to the UI thread because
	 * loadUrl must run on the WebView's thread.
	 */
	private void sendGamepadDown(final String button, final String deviceId) {
		Log.d("Web App Core", "GAMEPAD DOWN: " + button);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runJavascript("javascript:gamepadDown('" + button + "','" + deviceId + "')");
			}
		});
	}

	private void sendGamepadUp(final String button, final String deviceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runJavascript("javascript:gamepadUp('" + button + "','" + deviceId + "')");
			}
		});
	}

	// Loads a URL or javascript: snippet into the WebView.
	public void runJavascript(String url) {
		if (url != null && !url.contentEquals("")) {
			if (webView != null) {
				webView.loadUrl(url);
			}
		}
	}

	// WebView settings setup.
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		Log.d("WebAppCore", "gooseUpWebView");

		// Make the ad banner part of the web content overlay.
		ArrayList<View> ads = new ArrayList<View>();
		ads.add(adContainer);

		FrameLayout holder = findViewById(R.id.wvHolder);
		webView = new CoreWebView(this);
		holder.addView(webView);

		if (isTransparencyAllowed()) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		WebSettings settings;
		// The bridge gets adContainer in its view list, so the banner can be treated as part of
		// the web content overlay.
		bridge = new WebAppInterface(this, ads, appDir,
				pendingUri, interstitialAds, purchaseManager, adController);

		webView.addJavascriptInterface(bridge, "Android");
		webView.setWebViewClient(new AppWebViewClient());
		webView.setWebChromeClient(new AppChromeClient());
		webView.setHapticFeedbackEnabled(false);

		webView.setFocusable(true);
		settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowContentAccess(true);
		// Pages may read files, but file URLs cannot reach other files or other origins, because
		// both cross-file flags are off.
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setAppCacheEnabled(true);

		if (getString(R.string.run_from_server).contentEquals("1")) {
			// The hosted version prefers cached copies, so a cached start page can load without a
			// network.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);


	}

	/**
	 * Joystick moves return false so the activity's onGenericMotionEvent sees them.
	 * onCheckIsTextEditor always returns true, so the view always reports itself as a text editor
	 * to the input method.
	 */
	public class CoreWebView extends WebView {
		public CoreWebView(Context context) {
			super(context);
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent event) {
			// Leave joystick movement to the activity.
			if (event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE) {
				return false;
			}

			return super.onGenericMotionEvent(event);
		}

		@Override
		public boolean onCheckIsTextEditor () {
			Log.d("Web App Core", "TEXT EDITOR CHECK");
			return true;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return super.onKeyUp(keyCode, event);
		}
	}

	// Shows the splash image, either the bundled one or a base64 PNG.
	public void setSplashImage(String imageData) {
		ImageView splashView = findViewById(R.id.ivSplashScreenImage);
		if (imageData == null) {
			splashView.setImageDrawable(getResources().getDrawable(R.drawable.splash));
		} else {
			String base64 = imageData.replace("data:image/png;base64,", "").replace(" ", "+");
			splashView.setImageBitmap(BitmapFactory.decodeStream(
					new ByteArrayInputStream(Base64.decode(base64.getBytes(), Base64.DEFAULT))));
		}
	}

	private class AppWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Sets the transparent background again after each page load.
			if (isTransparencyAllowed()) {
				webView.setBackgroundColor(Color.TRANSPARENT);
			}


		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			renderCrashed = true;
			Log.d("WebAppCore", "onRenderProcessGone!!!!!!");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showSplash("Reloading...");
				}
			});
			bridge = null;
			if (webView != null) {
				Log.d("WebAppCore", "render process dead");
				FrameLayout holder = findViewById(R.id.wvHolder);
				holder.removeView(webView);
				webView.destroy();
				webView = null;

				if (analytics != null) {
					String errorText = "Low Mem?";
					if (detail != null) {
						try {
							errorText = detail.toString();
						} catch (Exception e) {
						}
					}

					analytics.trackEvent(
							"Android WAC Error",
							"WebView Crash",
							errorText, false
					);
				}
			}

			// Rebuild the WebView.
			setupWebView();
			loadStartUrl();

			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the app's own pages get the bridge; others open outside.
			Uri start = Uri.parse(startUrl);
			Uri target = Uri.parse(url);
			if (Objects.equals(start.getScheme(), target.getScheme())
					&& Objects.equals(start.getHost(), target.getHost())) {
				return false;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, target));
			} catch (Exception e) {
				Log.d("WebAppCore", "no app for " + url);
			}
			return true;
		}
	}

	private class AppChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage msg) {
			Log.d("Web App Core", String.format("%s -- From line %s of %s", msg.message(), msg.lineNumber(), msg.sourceId()));
			// Returning true stops the WebView's own console logging, so messages show only under
			// this log tag.
			return true;
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			// Below API 23, permissions are granted at install time, so both capture resources are
			// granted at once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE,
						PermissionRequest.RESOURCE_AUDIO_CAPTURE });
			} else {
				String[] resources = request.getResources();
				// The first capture resource in the list decides which single system permission is
				// asked for. When it is allowed, the whole page request is granted with all its
				// resources. A request with neither resource is granted both captures directly.
				for (String r : resources) {
					if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
						pendingCameraRequest = request;

						// Ask for permission in a request code handler.
						requestPermissions(new String[]{
								Manifest.permission.CAMERA}, 142);
						return;
					} else if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
						pendingAudioRequest = request;

						// Ask for microphone permission.
						requestPermissions(new String[]{
								Manifest.permission.RECORD_AUDIO,
								Manifest.permission.MODIFY_AUDIO_SETTINGS}, 143);
						return;
					}
				}

				request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE,
						PermissionRequest.RESOURCE_AUDIO_CAPTURE });
			}
		}

	}

	/**
	 * Tears down the WebView and its holder, and then ends the whole process with System.exit.
	 * Nothing happens when webView is already null.
	 */
	private void destroyWebView() {
		if (webView != null) {
			FrameLayout holder = findViewById(R.id.wvHolder);
			if (holder != null) {
				if (bridge != null) {
					bridge = null;
				}

				holder.removeView(webView);
				Log.d("WebAppCore", "destroy webview");
				webView.loadUrl("about:blank");
				webView.removeAllViews();
				webView.removeJavascriptInterface("Android");
				webView.stopLoading();
				webView.clearHistory();
				webView.clearCache(true);
				webView.onPause();
				webView.destroyDrawingCache();
				webView.pauseTimers();
				webView.destroy();
				webView = null;
				holder.removeAllViews();
			} else {
				Log.d("WebAppCore", "null holder");
			}

			System.exit(0);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	public boolean isLegacyDevice() {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("WebAppCore", "Creating Activity");
		resumed = true;
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			isTv = true;
		}

		SharedPreferences prefsRef = getSharedPreferences("prefs", MODE_PRIVATE);
		applyTheme(prefsRef);

		super.onCreate(savedInstanceState);

		LaunchIntentParser.LaunchInfo launch = LaunchIntentParser.parse(this, getIntent());
		if (launch.hasData) {
			// An "amk" launch defers a purchase restore until the purchase manager exists. Any
			// other data URI is kept for the bridge.
			if (launch.scheme.contentEquals("amk")) {
				pendingRestore = true;
			} else {
				pendingUri = launch.uri;
			}
		}

		if (launch.hasDeepLink) {
			deepLink = launch.deepLink;
			// The longer of the trimmed deep link and deep link path wins. For example, "abc"
			// against "abc/levels" keeps the path.
			if (launch.deepLinkPath.trim().length() > deepLink.trim().length()) {
				deepLink = launch.deepLinkPath.trim();
			}
		}

		// App Shortcut support.
		if (getIntent().getExtras() != null) {
			// A shortcut extra overrides any deep link taken from the intent data.
			if (getIntent().getExtras().containsKey("wac_shortcut_intent")) {
				deepLink = getIntent().getExtras().getString("wac_shortcut_intent");
			}
		}


		// Application, config and analytics setup.
		app = (WebAppApplication) getApplication();

		config = app.getConfig();
		analytics = app.getAnalytics();

		// Built before the purchase manager, which isPremium allows for by null-checking both.
		premiumStatus = new PremiumChecker(this,
				config.getAppCode(),
				config.getPublisherId(),
				config.getAppLabel(),
				isTv,
				isDarkTheme()
		);

		// Width is measured in dp using float division. For example, 1200 px at density 2.0 is 600
		// dp, so the device counts as a tablet; a landscape phone can pass this test too.
		deviceType = "phone";
		metrics = getResources().getDisplayMetrics();
		pixelDensity = metrics.densityDpi;
		if (isTv) {
			deviceType = "tv";

			if (config.getStoreId().contentEquals("3")) {
				deviceType = "firetv";
			}
		} else {
			if (metrics.widthPixels / metrics.density >= 600) {
				deviceType = "tablet";
			}
		}

		marketHelper = new MarketHelper(
				this,
				getString(R.string.ape_market_id),
				config.getStoreId(),
				isTv,
				deviceType
		);

		// Analytics and market registration start only for the bundled version, which matches the
		// guard in trackEvent.
		if (getString(R.string.run_from_server).contentEquals("0")) {
			analytics.start(config.getAnalyticsId());
			marketHelper.register(config.getAppKey());

			if (isTv) {
				analytics.trackEvent("TV App", "Opened", getString(R.string.app_name), true);

				if (config.getStoreId().contentEquals("3")) {
					analytics.trackPlatform("Web App Core v" + getString(R.string.web_app_core) + " for Fire TV", true);
				} else {
					analytics.trackPlatform("Web App Core v" + getString(R.string.web_app_core) + " for Android TV", true);
				}
			} else {
				analytics.trackPlatform("Web App Core v" + getString(R.string.web_app_core) + " for Android", true);
			}

			if (!getString(R.string.supplemental_analytics_id).contentEquals("0")) {
				analytics.addTracker(getString(R.string.supplemental_analytics_id),
						getString(R.string.app_name));
			}
		}

		// Build main GUI.
		setContentView(R.layout.new_layout);

		if (getResources().getBoolean(R.bool.keep_screen_on)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Read here so isPremium sees it before finishInit and setupAds make their ad decisions.
		fullGameMode = getResources().getBoolean(R.bool.i_fgm);
		storeId = config.getStoreId();
		apeMarketId = getString(R.string.ape_market_id);
		String paypalId = getString(R.string.paypal_id);
		String googlePlaySubId = getString(R.string.gplay_sub_id);
		String googlePlaySkuId = getString(R.string.gplay_premium_sku);
		String amazonPurchaseSkuId = getString(R.string.amazon_premium_sku);

		menuItems = new ArrayList<MenuEntry>();
		purchaseManager = new PurchaseManager(
				this,
				storeId,
				paypalId,
				googlePlaySubId,
				googlePlaySkuId,
				amazonPurchaseSkuId
		);

		purchaseManager.setPremiumListener(new PurchaseManager.PremiumListener() {
			@Override
			public void onPremiumPurchased(String r) {
				WebAppActivity.this.onPremiumPurchased(r);
			}
		});

		purchaseManager.setCoinsListener(new PurchaseManager.CoinsListener() {
			@Override
			public void onCoinsPurchased(final int amt) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runJavascript("javascript:onApeCoinsPurchased(" + amt + ")");
					}
				});
			}
		});

		// Each coin SKU is mapped to its amount. When a purchase completes, the coins listener
		// passes that amount to the page's onApeCoinsPurchased on the UI thread.
		purchaseManager.addPlayCoinSku(getString(R.string.gplay_ape_coin_100_sku), 100);
		purchaseManager.addPlayCoinSku(getString(R.string.gplay_ape_coin_500_sku), 500);
		purchaseManager.addPlayCoinSku(getString(R.string.gplay_ape_coin_1000_sku), 1000);
		purchaseManager.addPlayCoinSku(getString(R.string.gplay_ape_coin_2000_sku), 2000);
		purchaseManager.addPlayCoinSku(getString(R.string.gplay_ape_coin_5000_sku), 5000);

		purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_100_sku),
				100);
		purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_500_sku),
				500);
		purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_1000_sku),
				1000);
		purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_2000_sku),
				2000);
		purchaseManager.addAmazonCoinSku(getString(R.string.amazon_ape_coin_5000_sku),
				5000);

		// Started before any restore so that restorePurchases has a running manager.
		purchaseManager.start();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If launch intent was amk:// url, immediately initiate restore.
		if (pendingRestore) {
			pendingRestore = false;
			purchaseManager.restorePurchases(
					launch.restoreCode,
					apeMarketId,
					getString(R.string.app_name)
			);
		}

		// Files folder setup.
		SharedPreferences.Editor editor = prefsRef.edit();
		// Runs only when has_init_folder is set. When the saved folder differs from the current
		// one, each top-level entry except "cache" and "audio" is copied across. An entry that
		// fails, such as a directory that cannot be opened as a file, is logged and skipped. The
		// flag is then cleared even when the paths matched, so this runs once.
		filesPath = getFilesDir().getAbsolutePath();

		// Migrate files from a previous files folder.
		boolean hasInitFolder = prefsRef.getBoolean("has_init_folder", false);
		final String path = prefsRef.getString("init_folder_path", "0");
		if (hasInitFolder) {
			if (!path.contentEquals(filesPath)) {
				File dir = new File(path);
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						final File file = files[i];
						final String fileName = file.getName();
						if (!fileName.contentEquals("cache") && !fileName.contentEquals("audio")) {
							final String toFile = filesPath + "/" + file.getName();
							final File fileObj = new File(toFile);
							Log.d("MIGRATE FILE", "Source: " + file.getAbsolutePath());
							Log.d("MIGRATE FILE", "Dest: " + fileObj.getAbsolutePath());
							try {
								copyFile(file, fileObj);
							} catch (Exception badMojo) {
								badMojo.printStackTrace();
							}
						}
					}
				}
			}

			editor.putBoolean("has_init_folder", false);
			editor.apply();
		}

		// appTheme was set by applyTheme before super.onCreate.
		finishInit(filesPath, appTheme);
	}

	/**
	 * Copies in 1 KB chunks and overwrites dst. The try-with-resources blocks close both streams,
	 * even when a read or write throws.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			try (OutputStream out = new FileOutputStream(dst)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

	// Right corner options menu.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Icons get a dark translucent tint on a light tintColor and white otherwise, and are
		// shown in the action bar when there is room.
		if (menuItems == null) { return false; }

		for (MenuEntry e : menuItems) {
			final MenuItem menuItem = menu.add(e.label);
			if (!e.noIcon) {
				Drawable mIcon = scaleIcon(ContextCompat.getDrawable(this, e.iconResId));

				if (ThemeUtils.isLightColor(tintColor)) {
					mIcon.setTint(Color.parseColor("#99000000"));
				} else {
					mIcon.setTint(Color.parseColor("#ffffff"));
				}

				menuItem.setIcon(mIcon);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		return true;
	}

	/**
	 * Scales to a 24 dp square and falls back to 24 px if the conversion gives zero or less. The
	 * cast needs a bitmap-backed drawable, and any other drawable type throws ClassCastException.
	 */
	private Drawable scaleIcon(Drawable mIcon) {
		// Get bitmap from drawable
		int size = dpToPx(24);
		if (size <= 0) {
			size = 24;
		}

		Bitmap bitmap = ((BitmapDrawable) mIcon).getBitmap();

		// Scale it to 24 x 24
		return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, size, size, false));
	}

	@Override
	public void onDestroy() {
		// Bridge, ads and billing are released at once. The WebView teardown is posted 400 ms
		// later, after super.onDestroy has already returned.
		if (bridge != null) {
			bridge.onDestroy();
		}

		if (adController != null) {
			adController.destroy();
		}

		if (purchaseManager != null) {
			purchaseManager.destroy();
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				destroyWebView();
			}
		}, 400);


		super.onDestroy();

	}

	public String getStubText() {
		return null;
	}

	public String getStubTitle() {
		return null;
	}

	public String getStubLabel() {
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (bridge != null) {
			bridge.onStart();
		}

		if (gamesClient != null) {
			gamesClient.onStart();
		}
	}

	@Override
	public void onStop() {
		if (bridge != null) {
			bridge.onStop();
		}

		if (gamesClient != null) {
			gamesClient.onStop();
		}

		super.onStop();
	}


	public void reportProgress(String achievementId,
							   String achievementName,
							   String achievementContent) {
		if (gamesClient != null) {
			gamesClient.submitProgress(achievementId, achievementName, achievementContent);
		}
	}

	public void reportEvent(String category, String action, String label) {
		if (gamesClient != null) {
			gamesClient.submitEvent(category, action, label);
		}
	}

	public void reportIncrement(String achievementId, int amount) {
		if (gamesClient != null) {
			gamesClient.increment(achievementId, amount);
		}
	}

	public void reportScore(String leaderboardId, final int score, String content) {
		if (gamesClient != null) {
			gamesClient.submitScore(leaderboardId, score, content);
		}
	}

	public void showSplash(String message) {
		// A null message shows "Loading...".
		if (message == null) {
			message = "Loading...";
		}

		findViewById(R.id.rlSplashScreen).setVisibility(View.VISIBLE);
		final TextView loadingText = findViewById(R.id.tvSplashLoading);
		loadingText.setText(message);
	}

	public void hideSplash() {
		// The first call runs the first-launch hooks, the rating prompt (not on TV), the upsell
		// for non-premium users and the banner update. Later calls only hide the splash.
		Log.d("WAC", "CLEAR SPLASH ACTIVITY");

		findViewById(R.id.rlSplashScreen).setVisibility(View.GONE);
		if (firstLaunch) {
			if (!isTv) {
				config.onFirstLaunch(this);
			}

			if (!isTv && config.shouldShowPrompt()) {
				config.showPrompt(this);
			}

			if (!isPremium()) {
				config.showUpsell(this);
			}

			updateBanner();
		}

		firstLaunch = false;
	}

	/**
	 * Besides clearing the native container, tells the page to finish its own premium and banner
	 * clean-up.
	 */
	public void removeBanner() {
		adContainer.removeAllViews();
		adContainer.setVisibility(View.GONE);
		runJavascript("javascript:finalizePremiumAndRemoveBannerAds()");
	}

	public void loadFreshGrid() {

	}

	// Shows or hides the banner ad.
	public void updateBanner() {
		if (!isPremium() && getString(R.string.disable_banners).contentEquals("N") && !noAds) {
			if (!isTv) {
				adController.showBanner(adContainer, 
						ThemeUtils.parseThemeColor(appTheme));
			}
		} else {
			adContainer.removeAllViews();
			adContainer.setVisibility(View.GONE);
		}
	}

	private void prepareLayout() {
	}

	public void restorePurchases(String lastFour) {
	}

	/**
	 * Thanks the user, removes banners, then records the sale. premium_price must parse as a
	 * number, or Double.parseDouble throws after the banner is already gone.
	 */
	private void onPremiumPurchased(String sku) {
		// Thank the user.
		Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();

		// Keep the ads away.
		removeBanner();
		marketHelper.recordPurchase(getString(R.string.premium_price));

		// Report to analytics.
		analytics.trackPurchase(
				getString(R.string.app_name) + " Premium Upgrade",
				sku,
				Double.parseDouble(getString(R.string.premium_price))
		);
	}

	public void promptPremiumUpgrade() {
		// Stores "2" and "3" report their own store names, and every other store reports the
		// default name.
		String storeName = "PayPal";
		if (config.getStoreId().contentEquals("2")) {
			storeName = "Google Play";
		}

		if (config.getStoreId().contentEquals("3")) {
			storeName = "Amazon Appstore";
		}

		analytics.trackUpgradePrompt(
				getString(R.string.app_name) + " Premium Upgrade",
				storeName
		);
	}

	public void connectGames() {
		// Connects only for store "2" with a game id set, and runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (config != null && config.getStoreId().contentEquals("2") && !getString(R.string.google_play_game_id).contentEquals("0")) {
					if (gamesClient != null) {
						gamesClient.connect();
					}
				}
			}
		});
	}

	public void setPlayGamesVisible(boolean play) {
		playGamesVisible = play;
	}

	public void onResumeHook() {
	}

	public void clearPendingUri() {
		pendingUri = null;
	}

	public void onAdsEvent(String action, String label, String value, boolean events) {
	}

	public void onBannerLoaded(String ad) {
	}

	public void onHostReady() {
	}

	// Toggle menu visibility.
	public void toggleOverlay() {
		// overlayLayout must be non-null whenever overlayEnabled is true, because it is used
		// without a check.
		if (overlayEnabled) {
			if (overlayLayout.getVisibility() == View.VISIBLE) {
				overlayLayout.setVisibility(View.GONE);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runJavascript("javascript:appFrame.contentWindow.focus()");
					}
				});

			} else {
				overlayLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean isTransparencyAllowed() {
		return getResources().getBoolean(R.bool.allow_transparency);
	}

	public void returnResult(String fileName) {
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_TEXT, fileName);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onThemeChanged(final String theme) {
	}

	// Applies the saved app theme to the window bars.
	public void applyTheme(SharedPreferences prefs) {
		appTheme = (prefs == null ? getSharedPreferences("prefs", MODE_PRIVATE) : prefs)
				.getString("app_theme", "#000000");
		if (isTransparencyAllowed()) {
			ThemeUtils.applyTransparentTheme(this, appTheme);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		} else if (isTv()) {
			ThemeUtils.applyDarkFullscreenTheme(this, appTheme);
		} else {
			if (getString(R.string.hide_statusbar).contentEquals("1")) {
				if (isDarkTheme()) {
					ThemeUtils.applyDarkFullscreenTheme(this, appTheme);
				} else {
					ThemeUtils.applyLightFullscreenTheme(this, appTheme);
				}
			} else if (isDarkTheme()) {
				ThemeUtils.applyDarkTheme(this, appTheme);
			} else {
				ThemeUtils.applyLightTheme(this, appTheme);
			}

			if (getString(R.string.hide_softkeys).contentEquals("1")) {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			}
		}
	}

	public void reportGamesEvent(String code) {
		if (gamesClient != null) {
			gamesClient.sendEvent(code);
		}
	}

	@Override
	public void onResume() {
		Log.d("WAC", "ON RESUME");
		resumed = true;
		super.onResume();
		refreshGamepads();

		if (adController != null) {
			adController.resume();
		}

		if (interstitialAds != null) {
			interstitialAds.resume();
		}

		if (purchaseManager != null) {
			purchaseManager.resume();
		}

		if (bridge != null) {
			bridge.onResume();
		}

		if (config != null && !config.getStoreId().contentEquals("3") && webView != null) {
			Log.d("WebAppCore", "resume webview");
			webView.onResume();
			if (getResources().getBoolean(R.bool.pause_timers_on_pause)) {
				webView.resumeTimers();
			}
		}

		if (playGamesVisible && resumeReady) {
			runJavascript("javascript:onResume()");
		}

		applyTheme(null);

	}

	public void markResumeReady() {
		resumeReady = true;
	}


}
