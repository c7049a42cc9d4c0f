/*
 * Launches DthActivity with one product on sale and checks that creating it sets currentContext,
 * connects Tapjoy and readies billing, and that destroying it closes the Facebook session and
 * releases a bound service.
 */
package com.fenterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.Session;
import com.fenterio.iap.DthIapHelper;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DthActivityTest extends LaunchTest {
	@Test
	public void startsTheHelpersAndClosesThem() throws Exception {
		store.addProduct("com.fenterio.extinct.extra_rank", 990000, "USD");
		DthActivity activity = launch(null);
		assertEquals("com.fenterio.extinct", activity.getPackageName());
		assertSame(activity, DthActivity.currentContext);
		assertTrue(Tapjoy.isConnected());
		String[] prices = new String[1];
		DthIapHelper.queryItems(new String[] { "com.fenterio.extinct.extra_rank" }, prices);
		// The product's 990000 micros come back formatted as 0.99 followed by the currency code.
		assertEquals("0.99USD", prices[0]);

		Session.openActiveSession(activity, true, (session, state, exception) -> {
		});
		// The session opened above is expected to be closed by destroy, and exactly one service
		// connection unbound.
		controller.destroy();
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
