/*
 * Runs shop2x's billing calls against IabHelper's static catalogue, owned set and buyerPays flag,
 * and checks the exact order of native callbacks that ShadowGame records. Purchases pass through
 * the screen IabHelper starts for a result, and only RESULT_OK with buyerPays set counts as paid.
 */
package ralriro.shop2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;

import game.ShadowGame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private shop2x activity;

	@Before
	public void launch() {
		// IabHelper's fields are static and shared by every test, so they are emptied before the
		// activity is built.
		IabHelper.catalogue.clear();
		IabHelper.owned.clear();
		IabHelper.buyerPays = false;
		activity = Robolectric.buildActivity(shop2x.class).setup().get();
		// Only callbacks from a test's own calls are compared.
		ShadowGame.received.clear();
	}

	/**
	 * Prices both items, sets up billing, marks only gold as consumable and loads prices, then
	 * forgets those callbacks.
	 */
	private void setUpStore() {
		IabHelper.catalogue.put("gold", "$0.99");
		IabHelper.catalogue.put("noads", "$2.99");
		shop2x.setupIab("key");
		shop2x.setConsumableProductIDs(new String[] {"gold"});
		shop2x.loadProductPrices(new String[] {"noads", "gold"});
		ShadowGame.received.clear();
	}

	private void answerPurchaseScreen(int resultCode) {
		// Takes the intent started for a result and answers it with that request's code.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, resultCode, new Intent());
	}

	private void assertReceived(String... callbacks) {
		assertEquals(Arrays.asList(callbacks), ShadowGame.received);
		ShadowGame.received.clear();
	}

	@Test
	public void setupIabAnswersOnceSetUpAndAgainAtOnce() {
		shop2x.setupIab("key");
		assertReceived("onProcessFinish()", "onSetupFinish(true)");
		shop2x.setupIab("key");
		assertReceived("onProcessFinish()", "onSetupFinish(true)");
	}

	@Test
	public void loadProductPricesGivesPricesInOrderAndConsumesAnOwnedConsumable() {
		setUpStore();
		// With gold owned, prices arrive first in the order asked ($2.99 for noads, then $0.99),
		// then gold is consumed and reported as a purchase.
		IabHelper.owned.add("gold");
		shop2x.loadProductPrices(new String[] {"noads", "gold"});
		assertReceived("onProductPricesLoadFinish(true, [$2.99, $0.99])", "onProcessFinish()",
				"onPurchaseFinish(true, gold)");
		assertFalse(IabHelper.owned.contains("gold"));

		// Gold is no longer owned, so there is no purchase and onProcessFinish now comes first.
		shop2x.loadProductPrices(new String[] {"gold"});
		assertReceived("onProcessFinish()", "onProductPricesLoadFinish(true, [$0.99])");
	}

	@Test
	public void loadProductPricesFailsForASkuTheStoreDoesNotList() {
		setUpStore();
		// One unlisted SKU fails the whole load with null prices, not a partial list.
		shop2x.loadProductPrices(new String[] {"gold", "unknown"});
		assertReceived("onProcessFinish()", "onProductPricesLoadFinish(false, null)");
	}

	@Test
	public void startPurchaseUnpaidPaidAndConsumed() {
		setUpStore();
		shop2x.startPurchase("noads");
		answerPurchaseScreen(Activity.RESULT_OK);
		// buyerPays is false, so even RESULT_OK fails, reported with ralriro.error instead of the
		// SKU.
		assertReceived("onProcessFinish()", "onPurchaseFinish(false, ralriro.error)");

		IabHelper.buyerPays = true;
		shop2x.startPurchase("noads");
		answerPurchaseScreen(Activity.RESULT_OK);
		assertReceived("onProcessFinish()", "onPurchaseFinish(true, noads)");
		// noads is not consumable, so it stays owned.
		assertTrue(IabHelper.owned.contains("noads"));

		shop2x.startPurchase("gold");
		answerPurchaseScreen(Activity.RESULT_OK);
		assertReceived("onProcessFinish()", "onPurchaseFinish(true, gold)");
		// gold is consumable, so it is consumed right after payment.
		assertFalse(IabHelper.owned.contains("gold"));

		shop2x.startPurchase("gold");
		answerPurchaseScreen(Activity.RESULT_CANCELED);
		// A cancelled screen fails although buyerPays is still true.
		assertReceived("onProcessFinish()", "onPurchaseFinish(false, ralriro.error)");
	}

	@Test
	public void startPurchaseBeforeSetupFails() {
		shop2x.startPurchase("noads");
		// Without setupIab, no screen is started and the failure names the SKU.
		assertReceived("onProcessFinish()", "onPurchaseFinish(false, noads)");
	}

	@Test
	public void startRestireRestoresOwnedNonConsumablesOnly() {
		setUpStore();
		IabHelper.owned.addAll(Arrays.asList("noads", "gold"));
		shop2x.startRestire();
		// gold is owned too but is consumable, so only noads is restored.
		assertReceived("onProcessFinish()", "onRestoreFinish(true, noads)");
	}
}
