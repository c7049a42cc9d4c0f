/*
 * Base class for the Robolectric tests. Before each test it clears the shared static login, app
 * requests and Tapjoy balance, and makes a fresh billing service. launch routes the Play billing
 * bind intent to that service and then starts DthActivity, so the activity finds its products and
 * purchases during creation.
 */
package com.fenterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.facebook.Request;
import com.facebook.Session;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launches DthActivity as Robolectric starts the app, with the billing stand-in bound as the Play Store would. */
abstract class LaunchTest {
	StandInBillingService store;
	ActivityController<DthActivity> controller;

	/** The stand-ins outlive a test, so each starts logged out, with no app requests and no Tapjoy currency. */
	@Before
	public void resetServices() {
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Request.receivedRequests.clear();
		Request.sentRequests.clear();
		Tapjoy.setCurrencyBalance(0);
		// A new service per test, so products and purchases added by one test never reach the
		// next.
		store = new StandInBillingService(RuntimeEnvironment.getApplication());
	}

	DthActivity launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// This routing has to be in place before setup runs onCreate, since DthIapHelper.onCreate
		// is called there.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);
		controller = Robolectric.buildActivity(DthActivity.class, intent).setup();
		// Runs what was posted to the main looper during launch, so each test starts with it done.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Messages logged under the tag so far, oldest first.
	 */
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
