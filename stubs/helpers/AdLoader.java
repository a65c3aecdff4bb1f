package helpers;

import android.app.Activity;

// Stand-in for the ad networks' SDK loader, which can't be had here.
public class AdLoader {
	public AdLoader(Activity activity) {
	}
}
