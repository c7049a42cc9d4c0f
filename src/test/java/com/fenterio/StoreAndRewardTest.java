/*
 * Checks the helpers the game calls through TFReward and DthIapHelper: rating, like pages, offers,
 * prices, purchases and Tapjoy spending. Products and owned purchases go into the billing service
 * before launch, so they are there when the activity starts. Some purchase checks finish off the
 * test thread, so those tests poll with waitFor. Refused purchases are counted by the "checkout
 * failed." log line. When consumePurchase later answers 0, the purchase was still owned, meaning
 * the app did not consume it.
 */
package com.fenterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenterio.iap.DthIapHelper;
import com.fenterio.thefortune.TFReward;
import com.tapjoy.Tapjoy;

import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreAndRewardTest extends LaunchTest {
	private static final String EXTRA_RANK = "com.fenterio.extinct.extra_rank";
	private static final String HEARTS = "com.fenterio.extinct.hearts";

	/** Waits, five seconds at most, for what a worker thread does. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 tries of 10 ms each make the five seconds; the last assert turns a timeout into a
		// test failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static int refusedCheckouts() {
		return Collections.frequency(logs("DthError"), "checkout failed.");
	}

	@Test
	public void ratingOpensTheGamesStorePage() {
		DthActivity activity = launch(null);
		TFReward.askForRating();
		assertEquals("market://details?id=com.fenterio.extinct", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void likeOpensThePageOfTheLanguage() {
		DthActivity activity = launch(null);
		TFReward.askForLike(0);
		assertEquals("https://www.facebook.com/pages/SampleStudio/100000000000000",
				shadowOf(activity).getNextStartedActivity().getDataString());
		TFReward.askForLike(1);
		assertEquals("https://www.facebook.com/SampleStudio", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void offersShowTheTapjoyPlacement() {
		launch(null);
		TFReward.showOffers();
		assertEquals(Collections.singletonList("Showing placement More Heart"), logs("Tapjoy"));
	}

	@Test
	public void pricesFillTheSlotsOfKnownIds() throws Exception {
		store.addProduct(EXTRA_RANK, 990000, "USD");
		store.addProduct(HEARTS, 1999999, "USD");
		launch(null);
		String[] prices = { null, null, "unchanged" };
		DthIapHelper.queryItems(new String[] { EXTRA_RANK, HEARTS, "com.fenterio.extinct.unknown" }, prices);
		// 1999999 micros is 1.999999 and shows as 1.99USD, so the price is cut, not rounded to
		// 2.00. The unknown id gets no details, so its slot keeps "unchanged".
		assertArrayEquals(new String[] { "0.99USD", "1.99USD", "unchanged" }, prices);
	}

	@Test
	public void buyRunsOneFlowAtATime() throws Exception {
		store.addProduct(EXTRA_RANK, 990000, "USD");
		store.addProduct(HEARTS, 1999999, "USD");
		DthActivity activity = launch(null);
		DthIapHelper.purchaseItem(EXTRA_RANK);
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		// 1001 is the code DthActivity.onActivityResult sends back to DthIapHelper.
		assertEquals(1001, buy.requestCode);
		assertTrue(DthIapHelper.isPurchasing());
		DthIapHelper.purchaseItem(HEARTS);
		// While one flow runs, a second purchaseItem starts no buy intent, so the last request is
		// still the same object.
		assertSame(buy, shadowOf(activity).getLastIntentSenderRequest());
		// RESPONSE_CODE 1 is a cancel; it has to end the flow for later purchases to start.
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertFalse(DthIapHelper.isPurchasing());

		DthIapHelper.purchaseItem("com.fenterio.extinct.unknown");
		// The service answers 4, item unavailable, for an id it does not sell; no buy intent
		// starts and no flow is left running.
		assertFalse(DthIapHelper.isPurchasing());
		assertSame(buy, shadowOf(activity).getLastIntentSenderRequest());

		store.addPurchase(HEARTS);
		DthIapHelper.purchaseItem(HEARTS);
		assertFalse(DthIapHelper.isPurchasing());
		// An owned product gets 7, already owned. No buy intent starts, and the test expects
		// exactly one refused checkout to be logged afterwards.
		assertSame(buy, shadowOf(activity).getLastIntentSenderRequest());
		waitFor(() -> refusedCheckouts() == 1);
	}

	@Test
	public void unverifiedPurchaseResultIsNotConsumed() throws Exception {
		store.addProduct(EXTRA_RANK, 990000, "USD");
		DthActivity activity = launch(null);
		DthIapHelper.purchaseItem(EXTRA_RANK);
		String token = store.addPurchase(EXTRA_RANK);
		String data = new JSONObject().put("productId", EXTRA_RANK).put("purchaseToken", token).toString();
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		waitFor(() -> !DthIapHelper.isPurchasing());
		assertEquals(1, refusedCheckouts());
		assertEquals(0, store.consumePurchase(3, activity.getPackageName(), token));
	}

	@Test
	public void pendingPurchasesAreAllCheckedThenCurrencyAndRequestsHandled() throws Exception {
		// Three purchases exceed the service's two per page, so the third is checked only if its
		// continuation token is followed.
		String[] tokens = { store.addPurchase(EXTRA_RANK), store.addPurchase(EXTRA_RANK), store.addPurchase(HEARTS) };
		launch(null);
		// A balance of 2 is expected to be spent whole and logged with the currency name Hearts.
		Tapjoy.setCurrencyBalance(2);
		DthIapHelper.processPendingPurchase();
		assertTrue(logs("DthError").contains("Tapjoy currency spent: 2 Hearts"));
		assertTrue(logs("DthError").contains("Handling incoming request."));
		waitFor(() -> refusedCheckouts() == 3);
		for (String token : tokens) {
			// Each token can still be consumed, so none of the three refused purchases was
			// consumed.
			assertEquals(0, store.consumePurchase(3, "com.fenterio.extinct", token));
		}
	}

	@Test
	public void spendingTakesTheWholeBalanceOnce() {
		DthActivity activity = launch(null);
		Tapjoy.setCurrencyBalance(5);
		activity.spendAllTapjoyCurrency();
		// spendAllTapjoyCurrency spends only when the balance is above zero, so the second call is
		// expected to find nothing left.
		activity.spendAllTapjoyCurrency();
		assertEquals(Collections.singletonList("Tapjoy currency spent: 5 Hearts"), logs("DthError").stream()
				.filter(message -> message.startsWith("Tapjoy currency spent")).collect(Collectors.toList()));
	}
}
