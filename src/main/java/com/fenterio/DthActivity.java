package com.fenterio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenterio.iap.DthIapHelper;
import com.fenterio.net.DthFacebook;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The app's start. It hands its lifecycle to the Facebook and billing helpers and connects
 * Tapjoy; the game's engine then calls the static helpers through currentContext.
 */
public class DthActivity extends Activity {
	/** The running activity, which every static helper uses. */
	public static Context currentContext = null;

	/** The app's Tapjoy SDK key. The real key is not in the sources. */
	private static final String TAPJOY_SDK_KEY = "";
	/** The app's base64 Play public key. The real key is not in the sources, so every purchase is refused. */
	private static final String BASE64_PUBLIC_KEY = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentContext = this;
		DthFacebook.onCreate(this);
		DthIapHelper.onCreate(this);
		Tapjoy.connect(getApplicationContext(), TAPJOY_SDK_KEY);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DthFacebook.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code DthIapHelper starts its buy intent with.
		if (requestCode == 1001) {
			DthIapHelper.onPurchaseResponse(resultCode, data);
		} else {
			DthFacebook.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		DthIapHelper.onDestroy();
		DthFacebook.onDestroy();
		super.onDestroy();
	}

	/** Tells the game that friend id answered an invite. */
	public static void onResponseInvite(String id) {
		Log.v("DthError", "Invite answered by " + id);
	}

	/** Checks the base64 SHA1withRSA signature of purchaseData against the app's Play public key. */
	public static boolean verifyPurchase(String purchaseData, String signature) {
		if (TextUtils.isEmpty(BASE64_PUBLIC_KEY) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
			Log.v("DthError", "Purchase not verified: key, data or signature missing.");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			check.update(purchaseData.getBytes());
			if (check.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			Log.v("DthError", "Purchase not verified: signature does not match.");
		} catch (GeneralSecurityException e) {
			Log.v("DthError", "Purchase not verified: " + e);
		} catch (IllegalArgumentException e) {
			Log.v("DthError", "Purchase not verified: " + e);
		}
		return false;
	}

	/** Spends the user's whole Tapjoy balance and tells the game the amount. */
	public void spendAllTapjoyCurrency() {
		Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
			@Override
			public void onGetCurrencyBalanceResponse(String currencyName, final int balance) {
				if (balance > 0) {
					Tapjoy.spendCurrency(balance, new TJSpendCurrencyListener() {
						@Override
						public void onSpendCurrencyResponse(String currencyName, int left) {
							Log.v("DthError", "Tapjoy currency spent: " + balance + " " + currencyName);
						}

						@Override
						public void onSpendCurrencyResponseFailure(String error) {
							Log.v("DthError", "Spending Tapjoy currency failed: " + error);
						}
					});
				}
			}

			@Override
			public void onGetCurrencyBalanceResponseFailure(String error) {
				Log.v("DthError", "Reading Tapjoy balance failed: " + error);
			}
		});
	}
}
