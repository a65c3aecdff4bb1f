/*
 * Picks one premium SKU for the configured store, keeps coin SKUs per store keyed by coin amount,
 * and drives a BillingStore built for the same store id. Callers set listeners and add coin SKUs,
 * call start to connect and read ownership, call resume to pick up purchases finished while away,
 * and call destroy to disconnect. Every paid premium result, from purchase, resume or restore,
 * goes through onPremiumPaid, which sets the premium flag and tells the premium listener. A paid
 * coin purchase only tells the coins listener and keeps no state.
 */
package billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.TreeMap;

// Premium and coin purchases through the store the app was released on.
public class PurchaseManager {
	public interface PremiumListener {
		void onPremiumPurchased(String sku);
	}

	public interface CoinsListener {
		void onCoinsPurchased(int amount);
	}

	private final Activity activity;
	private final String storeId;
	private final String premiumSku;
	/**
	 * Keyed by coin amount, so adding a second SKU for the same amount replaces the first one.
	 */
	private final TreeMap<Integer, String> playCoinSkus = new TreeMap<>();
	private final TreeMap<Integer, String> amazonCoinSkus = new TreeMap<>();
	private final BillingStore store;
	private PremiumListener premiumListener;
	private CoinsListener coinsListener;
	private boolean premium = false;

	public PurchaseManager(Activity activity, String storeId, String paypalId,
						   String googlePlaySubId, String googlePlaySkuId, String amazonSkuId) {
		this.activity = activity;
		this.storeId = storeId;
		if (storeId.contentEquals("2")) {
			// A subscription id of "0" counts as unset and falls back to googlePlaySkuId; any
			// store id other than "2" or "3" uses paypalId.
			premiumSku = googlePlaySubId.contentEquals("0") ? googlePlaySkuId : googlePlaySubId;
		} else if (storeId.contentEquals("3")) {
			premiumSku = amazonSkuId;
		} else {
			premiumSku = paypalId;
		}
		store = new BillingStore(storeId);
	}

	public void setPremiumListener(PremiumListener listener) {
		premiumListener = listener;
	}

	public void setCoinsListener(CoinsListener listener) {
		coinsListener = listener;
	}

	public void addPlayCoinSku(String sku, int amount) {
		// A SKU of "0" is never registered, so purchaseCoins for that amount logs and returns.
		if (!sku.contentEquals("0")) {
			playCoinSkus.put(amount, sku);
		}
	}

	public void addAmazonCoinSku(String sku, int amount) {
		if (!sku.contentEquals("0")) {
			amazonCoinSkus.put(amount, sku);
		}
	}

	public void start() {
		store.connect();
		// Ownership is asked only after connect has been called.
		premium = store.owns(premiumSku);
	}

	// A purchase may have finished outside the app.
	public void resume() {
		if (!premium && store.owns(premiumSku)) {
			onPremiumPaid();
		}
	}

	public void destroy() {
		store.disconnect();
	}

	public boolean isPremium() {
		return premium;
	}

	public void purchasePremium() {
		store.purchase(premiumSku, paid -> {
			if (paid) {
				onPremiumPaid();
			}
		});
	}

	public void purchaseCoins(final int amount) {
		TreeMap<Integer, String> skus = null;
		// Only stores "2" and "3" have coin tables; for any other store skus stays null and the
		// purchase is dropped with a log line.
		if (storeId.contentEquals("2")) {
			skus = playCoinSkus;
		} else if (storeId.contentEquals("3")) {
			skus = amazonCoinSkus;
		}

		if (skus == null || !skus.containsKey(amount)) {
			Log.d("Billing", "no coin SKU for " + amount);
			return;
		}

		store.purchase(skus.get(amount), paid -> {
			if (paid && coinsListener != null) {
				coinsListener.onCoinsPurchased(amount);
			}
		});
	}

	public void restorePurchases(final String code, String marketId, String appName) {
		store.restore(code, marketId, appName, paid -> {
			if (paid) {
				onPremiumPaid();
			} else {
				Toast.makeText(activity, "No purchase was found for code " + code, Toast.LENGTH_LONG).show();
			}
		});
	}

	// The store answers through its callback.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void onPremiumPaid() {
		// The flag is set before the listener runs, so a listener that calls isPremium already
		// sees true.
		premium = true;
		if (premiumListener != null) {
			premiumListener.onPremiumPurchased(premiumSku);
		}
	}
}
