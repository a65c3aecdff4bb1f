/*
 * Turns the launch Intent's data Uri into a LaunchInfo: web links become a deep link, and any
 * other scheme becomes pending data, with amk also giving a restore code.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// Reads what the app was launched with: a file, a restore code or a deep link.
public class LaunchIntentParser {
	public static class LaunchInfo {
		public boolean hasData = false;
		public String scheme = "";
		public Uri uri;
		public boolean hasDeepLink = false;
		public String deepLink = "";
		public String deepLinkPath = "";
		public String restoreCode = "";
	}

	public static LaunchInfo parse(Context context, Intent intent) {
		LaunchInfo info = new LaunchInfo();
		Uri data = intent == null ? null : intent.getData();
		// A null intent, no data or no scheme returns the defaults: no data, no deep link and
		// empty strings.
		if (data == null || data.getScheme() == null) { return info; }

		String scheme = data.getScheme();
		if (scheme.contentEquals("http") || scheme.contentEquals("https")) {
			// Web links are deep links into the page.
			info.hasDeepLink = true;
			info.deepLink = data.getQuery() == null ? "" : data.getQuery();
			info.deepLinkPath = data.getPath() == null ? "" : data.getPath();
			return info;
		}

		info.hasData = true;
		info.scheme = scheme;
		info.uri = data;
		if (scheme.contentEquals("amk")) {
			// amk://CODE restores purchases.
			info.restoreCode = data.getHost() == null ? "" : data.getHost();
		}
		return info;
	}
}
