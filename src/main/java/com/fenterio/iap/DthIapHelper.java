/*
 * Wraps the Play in-app billing service (API version 3) in static methods. onCreate binds the
 * service and onDestroy unbinds it, and the billing calls in between rely on the bound mService
 * and the saved activity. queryItems looks up prices. purchaseItem starts the buy flow, and its
 * result comes back through onPurchaseResponse. processPendingPurchase walks purchases the user
 * already owns. Both purchase paths end in serverCheckout, which verifies a purchase and consumes
 * it when it is the extra-rank product, while the purchasing flag blocks a second buy while one is
 * open.
 */
package com.fenterio.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.fenterio.DthActivity;
import com.fenterio.net.DthFacebook;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DthIapHelper {
	/**
	 * Set only when the binding completes, so it is still null right after onCreate returns. A
	 * call made before then hits a null reference, which queryItems and processPendingPurchase
	 * catch.
	 */
	private static IInAppBillingService mService = null;
	private static ServiceConnection mServiceConn = null;
	private static Activity activity = null;
	/**
	 * True from the moment purchaseItem accepts a request until the flow ends in a result, an
	 * error or an already-owned response. It is read and written from both the UI thread and
	 * worker threads.
	 */
	private static boolean purchasing = false;

	public static void onCreate(Activity act) {
		activity = act;

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed, and the connection callbacks above fill
		// or clear mService asynchronously.
		activity.bindService(serviceIntent, mServiceConn,
				Context.BIND_AUTO_CREATE);
	}

	public static void onDestroy() {
		// Unbinds only while connected. If the service never connected or was disconnected,
		// mService is null and the unbind is skipped.
		if (mService != null) {
			activity.unbindService(mServiceConn);
		}
	}

	/**
	 * Fills results in place: the price for productIds[i] lands in results[i], and a slot whose
	 * product is not returned keeps its old value. Nothing is written when the service is unbound
	 * or answers with a non-zero code.
	 */
	public static void queryItems(String[] productIds, String[] results) {
		Log.v("DthError", "query items detail.");
		ArrayList<String> skuList = new ArrayList<String>();
		// Maps each id to its index so that response entries, which are matched by productId
		// rather than by order, go into the right slot. A repeated id keeps its last index.
		HashMap<String, Integer> products = new HashMap<String, Integer>();
		for (int i = 0; i < productIds.length; i++) {
			skuList.add(productIds[i]);
			products.put(productIds[i], i);
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			Bundle skuDetails = mService.getSkuDetails(3,
					activity.getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					JSONObject object = new JSONObject(thisResponse);
					String sku = object.getString("productId");
					// Micros are cut to cents by integer division, then turned into units. For
					// example, 1990000 becomes 199, then 1.99, giving "1.99USD" for a USD price.
					String price = String.format("%.02f", Integer.valueOf(object
							.getString("price_amount_micros")) / 10000 / 100f)
							+ object.getString("price_currency_code");
					results[products.get(sku)] = price;
					Log.v("DthError", sku + ": " + price);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.v("DthError", "end query items detail.");
	}

	public static void restoreTransactions() {
	}

	public static void purchaseItem(final String productId) {
		if (!purchasing) {
			purchasing = true;
			((Activity) DthActivity.currentContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Bundle buyIntentBundle = mService.getBuyIntent(
								3,
								activity.getPackageName(),
								productId,
								"inapp",
								String.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
						int response = buyIntentBundle.getInt("RESPONSE_CODE");
						switch (response) {
						// Code 7 means the item is already owned, so the owned purchases are
						// checked out instead of starting a new buy.
						case 7:
							// item already owned
							processPendingPurchase();
							purchasing = false;
							break;
						case 0:
							PendingIntent pendingIntent = buyIntentBundle
									.getParcelable("BUY_INTENT");
							// Request code 1001 is what the activity receives with the result. The
							// method then returns without clearing purchasing, because the flow
							// stays open until onPurchaseResponse clears the flag.
							activity.startIntentSenderForResult(pendingIntent
									.getIntentSender(), 1001, new Intent(),
									0, 0, 0);
							return;
						default:
							purchasing = false;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						purchasing = false;
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
						purchasing = false;
					}
				}
			});
		}
	}

	public static void purchaseItemPaypal(final String productId,
			final String productName, final String productPrice,
			final String productFee) {
	}

	/**
	 * Parses the data before verifying it, so malformed data throws before
	 * DthActivity.verifyPurchase runs. Only the extra-rank product is consumed, other verified
	 * products stay owned, and an unverified purchase is only logged.
	 */
	private static void serverCheckout(String purchaseDataString,
			String dataSignature) throws JSONException, RemoteException {
		JSONObject jo = new JSONObject(purchaseDataString);
		if(DthActivity.verifyPurchase(purchaseDataString, dataSignature)){
			Log.v("DthError", "checkout success, consume purchase.");
			String productId = jo.getString("productId");
			if (productId.equals("com.fenterio.extinct.extra_rank")) {
				mService.consumePurchase(3, activity.getPackageName(),
						jo.getString("purchaseToken"));
			}
		}else{
			Log.v("DthError", "checkout failed.");
		}

	}

	/**
	 * Checkout runs on a new thread so the blocking billing calls stay off the caller's thread.
	 * purchasing is cleared after checkout, including when it throws a caught JSON or remote
	 * exception, and a non-OK result clears the flag at once.
	 */
	public static void onPurchaseResponse(int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
					String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");
					String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					try {
						serverCheckout(purchaseDataString, dataSignature);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					Log.v("DthError", "Purchase response finished.");
					purchasing = false;
				}
			}).start();
		} else {
			Log.v("DthError", "Purchase response failed. "+ data.getIntExtra("RESPONSE_CODE", 0));
			purchasing = false;
		}
	}

	public static void onPurchaseResponsePaypal(int resultCode, Intent data) {
	}

	public static boolean isPurchasing() {
		return purchasing;
	}

	/**
	 * Pages through the owned in-app purchases on a background thread and checks each one out. The
	 * two calls after the thread is started run at once, without waiting for it.
	 */
	public static void processPendingPurchase() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String continuationToken = null;
					do {
						Log.v("DthError", "Get purchases.");
						Bundle ownedItems = mService.getPurchases(3,
								activity.getPackageName(), "inapp",
								continuationToken);
						int response = ownedItems.getInt("RESPONSE_CODE");
						if (response == 0) {
							Log.v("DthError", "Get purchases success.");
							ArrayList<String> ownedSkus = ownedItems
									.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataList = ownedItems
									.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList = ownedItems
									.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							// A null token marks the last page and ends the loop; otherwise the
							// next getPurchases call fetches the following page.
							continuationToken = ownedItems
									.getString("INAPP_CONTINUATION_TOKEN");
							Log.v("DthError", "Number of purchases: "+purchaseDataList.size());
							for (int i = 0; i < purchaseDataList.size(); ++i) {
								String purchaseData = purchaseDataList.get(i);
								// Purchase data and signatures are paired by index across the two
								// lists.
								String signature = signatureList.get(i);
								try {
									Log.v("DthError", "checkout purchase "+(i+1)+" of "+purchaseDataList.size()+".");
									serverCheckout(purchaseData, signature);
									Log.v("DthError", "checkout purchase done!.");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}else{
							Log.v("DthError", "Get purchases failed.");
							// Clearing the token stops the loop when a page fails.
							continuationToken = null;
						}
					} while (continuationToken != null);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (NullPointerException e){
					e.printStackTrace();
				}
			}
		}).start();
		
		((DthActivity) activity).spendAllTapjoyCurrency();
		DthFacebook.handlePendingRequest();
	}
}
