/*
 * Parses the theme colour and uses black for anything unreadable. Every public apply method ends
 * in applyBars, which sets both bar colours, the fullscreen flag and the icon contrast.
 */
package helpers;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

// Colours the window bars from the "#RRGGBB" app theme. Touches only the Window.
public class ThemeUtils {
	public static int parseThemeColor(String color) {
		try {
			return Color.parseColor(color);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	// Perceived brightness over half of full.
	public static boolean isLightColor(String color) {
		int c = parseThemeColor(color);
		// #EEEEEE gives 238 on each channel and the weights sum to 1, so 238 > 127.5 and it is
		// light; #202840 gives about 40.3, so it is dark.
		double brightness = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
		return brightness > 127.5;
	}

	public static void applyDarkTheme(Activity activity, String color) {
		applyBars(activity, parseThemeColor(color), false, false);
	}

	public static void applyLightTheme(Activity activity, String color) {
		applyBars(activity, parseThemeColor(color), true, false);
	}

	public static void applyDarkFullscreenTheme(Activity activity, String color) {
		applyBars(activity, parseThemeColor(color), false, true);
	}

	public static void applyLightFullscreenTheme(Activity activity, String color) {
		applyBars(activity, parseThemeColor(color), true, true);
	}

	public static void applyTransparentTheme(Activity activity, String color) {
		// The bars become see-through, but icon contrast still follows the given colour.
		applyBars(activity, Color.TRANSPARENT, isLightColor(color), false);
	}

	private static void applyBars(Activity activity, int barColor, boolean darkIcons, boolean fullscreen) {
		Window window = activity.getWindow();
		// Translucent status must be off and system bar backgrounds on, or the bar colours set
		// next are not drawn.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(barColor);
		window.setNavigationBarColor(barColor);

		if (fullscreen) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Both light-bar flags are cleared first, so switching from a light theme to a dark one
		// drops them; darkIcons true sets both, which gives dark icons on the bars.
		int flags = window.getDecorView().getSystemUiVisibility()
				& ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		if (darkIcons) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
		}
		window.getDecorView().setSystemUiVisibility(flags);
	}
}
