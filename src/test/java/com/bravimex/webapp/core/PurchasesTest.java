/*
 * Drives purchases the way the page would, by calling the bridge object directly, and checks what
 * reaches the user, the banner and the page. BillingStore posts each answer to the main looper
 * instead of calling back at once, so every purchase is followed by idle(0) before asserting. The
 * last test builds PurchaseManager alone to show which SKU it buys for each store id.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bravimex.white.noise.sounds.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStore;
import billing.PurchaseManager;

// Premium, coins and restore; the store answers unpaid unless a test says otherwise.
public class PurchasesTest extends LaunchedApp {
	@Test
	public void premiumStaysUnpaidUntilTheStorePays() {
		launch();
		page().hideSplash();
		View banner = activity.findViewById(R.id.ad_container);
		page().purchasePremium();
		// Without this the posted unpaid answer would not have run yet, and the asserts below
		// would hold whatever that answer did.
		idle(0);
		assertFalse(page().isPremium());
		assertEquals(View.VISIBLE, banner.getVisibility());

		// PAID is static, so this makes the next purchase on the same launched activity answer
		// paid.
		BillingStore.PAID.add("webapp_premium");
		page().purchasePremium();
		idle(0);
		assertEquals("Thank you for your support!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, banner.getVisibility());
		// The page learns of the purchase only through this javascript: URL loaded into the
		// WebView.
		assertEquals("javascript:finalizePremiumAndRemoveBannerAds()", lastPageCall());
		assertTrue(page().isPremium());
	}

	@Test
	public void paidCoinsReachThePage() {
		launch();
		BillingStore.PAID.add("webapp_coins_500");
		page().purchaseCoins(500);
		idle(0);
		assertEquals("javascript:onApeCoinsPurchased(500)", lastPageCall());
	}

	@Test
	public void refusedRestoreCodeLeavesTheUserUnpaid() {
		// A VIEW intent with an amk URI launches the activity as a deep link; R3ST0RE is not in
		// PAID, so the restore is refused.
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("amk://R3ST0RE")));
		assertEquals("No purchase was found for code R3ST0RE", ShadowToast.getTextOfLatestToast());
		assertFalse(page().isPremium());
		// An empty pending URI shows the refused code is not held as pending afterwards.
		assertEquals("", page().getPendingUri());
	}

	@Test
	public void premiumSkuAndCoinListFollowTheStore() {
		// A plain Activity keeps PurchaseManager away from WebAppActivity and its page; it is only
		// built, not set up.
		Activity host = Robolectric.buildActivity(Activity.class).get();
		BillingStore.PAID.addAll(Arrays.asList("sub", "sku", "amazon", "paypal", "p500", "p100", "a500", "0"));
		List<Object> bought = new ArrayList<>();
		String[][] cases = { { "2", "sub", "sub" }, { "2", "0", "sku" }, { "3", "sub", "amazon" }, { "1", "sub", "paypal" } };
		for (String[] c : cases) {
			PurchaseManager manager = new PurchaseManager(host, c[0], "paypal", c[1], "sku", "amazon");
			// Both listeners append to one list, so the assert below checks the order of callbacks
			// across all four managers.
			manager.setPremiumListener(bought::add);
			manager.setCoinsListener(bought::add);
			manager.addPlayCoinSku("p500", 500);
			manager.addPlayCoinSku("p100", 100);
			manager.addAmazonCoinSku("a500", 500);
			manager.addAmazonCoinSku("0", 100);
			manager.start();
			manager.purchasePremium();
			manager.purchaseCoins(500);
			manager.purchaseCoins(100);
			idle(0);
		}
		// Each case is store id, subscription SKU, then the premium SKU expected. Store "2" with
		// "sub" buys "sub", then both Play packs, 500 and 100. Store "2" with "0" buys "sku"
		// instead, then the same packs. Store "3" buys "amazon" and only the 500 Amazon pack,
		// although "0" is in PAID. Store "1" buys "paypal" and no coins.
		assertEquals(Arrays.asList("sub", 500, 100, "sku", 500, 100, "amazon", 500, "paypal"), bought);
	}
}
