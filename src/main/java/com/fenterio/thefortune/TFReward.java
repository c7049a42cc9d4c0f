/*
 * Opens store, Facebook and Tapjoy ad screens from static calls that work through
 * DthActivity.currentContext, which each method casts to Activity, so that context must be an
 * Activity. Each method posts its work with runOnUiThread, so it runs on the UI thread whatever
 * thread calls it. Offers and video share one Tapjoy placement that shows its content once it has
 * loaded.
 */
package com.fenterio.thefortune;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenterio.DthActivity;
import com.fenterio.net.DthFacebook;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

public class TFReward {

	/**
	 * Builds a market URI from the app's own package name, so the store opens on this app's page.
	 */
	public static void askForRating() {
		((Activity) DthActivity.currentContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DthActivity.currentContext.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DthActivity.currentContext.getPackageName())));
			}
		});
	}

	public static void askForLike(final int language) {
		((Activity) DthActivity.currentContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Language 0 opens one Facebook page; any other value opens the other.
				switch (language) {
				case 0:
					DthActivity.currentContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.facebook.com/pages/SampleStudio/100000000000000")));
					break;
				default:
					DthActivity.currentContext.startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SampleStudio")));
					break;
				}
			}
		});
	}

	static public void inviteFriends(final String title, final String message, final String inviteCode,
			final String[] invitedFriendIds) {
		((Activity) DthActivity.currentContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DthFacebook.inviteFriends(title, message, inviteCode);
			}
		});
	}

	public static void showOffers() {

		// Offers take the same path as video, so both show the same placement.
		showVideo();
	}

	public static void showVideo() {
		// Requests the Tapjoy placement and shows its content as soon as it is ready
		((Activity) DthActivity.currentContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When Tapjoy is not connected, nothing is requested and the call has no visible
				// effect.
				if (Tapjoy.isConnected()) {
					String placementName = "More Heart";
					TJPlacement p = new TJPlacement(DthActivity.currentContext.getApplicationContext(), placementName,
							new TJPlacementListener() {
								@Override
								public void onContentDismiss(TJPlacement p) {
								}

								@Override
								public void onContentReady(TJPlacement p) {
									// Runs only after the load started by requestContent
									// completes; the other callbacks do nothing, so a failed
									// request shows nothing.
									p.showContent();
								}

								@Override
								public void onContentShow(TJPlacement p) {
								}

								@Override
								public void onPurchaseRequest(TJPlacement p, TJActionRequest req, String sku) {
								}

								@Override
								public void onRequestFailure(TJPlacement p, TJError err) {
								}

								@Override
								public void onRequestSuccess(TJPlacement p) {
								}

								@Override
								public void onRewardRequest(TJPlacement p, TJActionRequest r, String id, int quantity) {
								}

							});
					p.requestContent();
				}
			}
		});
	}

}
