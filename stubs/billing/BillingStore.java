package billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the stores' billing services (Google Play Billing, Amazon In-App
// Purchasing, PayPal through the app market), which can't be had here.
// It answers unpaid: nothing is owned, a purchase comes back unpaid, a restore is refused.
// Only a test may fill PAID, with SKUs and restore codes that then answer paid.
public class BillingStore {
	public interface Callback {
		void onResult(boolean paid);
	}

	public static final Set<String> PAID = new HashSet<>();

	private final String storeId;
	private boolean connected = false;

	public BillingStore(String storeId) {
		this.storeId = storeId;
	}

	public void connect() {
		connected = true;
		Log.d("Billing", "connected to store " + storeId);
	}

	public void disconnect() {
		connected = false;
	}

	public boolean owns(String sku) {
		return connected && PAID.contains(sku);
	}

	// The store answers later, on the main thread.
	public void purchase(final String sku, final Callback callback) {
		final boolean paid = connected && PAID.contains(sku);
		Log.d("Billing", "purchase " + sku + (paid ? " paid" : " unpaid"));
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(paid));
	}

	public void restore(String code, String marketId, String appName, final Callback callback) {
		final boolean paid = connected && PAID.contains(code);
		Log.d("Billing", "restore " + code + " for " + appName + " at " + marketId + (paid ? " found" : " refused"));
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(paid));
	}
}
