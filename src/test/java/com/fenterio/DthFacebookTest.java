/*
 * Drives the Facebook invite flow through TFReward and DthFacebook against the in-memory Graph
 * held by Request and Session. Each test seeds incoming app requests with Request.receive, calls
 * DthFacebook.handlePendingRequest and then runs the main looper, because Graph answers are posted
 * there. Answered invites are read back from the DthError log, and replies from
 * Request.sentRequests. The link tests pin down when a pending request may open a session by
 * itself: only with a link carrying request_ids, whether at launch or through onNewIntent.
 */
package com.fenterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.fenterio.net.DthFacebook;
import com.fenterio.thefortune.TFReward;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DthFacebookTest extends LaunchTest {
	private static final Intent REQUEST_LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("extinct://open?request_ids=1"));
	private static final Intent PLAIN_LINK = new Intent(Intent.ACTION_VIEW, Uri.parse("extinct://open"));

	/**
	 * Gives the ids that DthActivity.onResponseInvite logged, in log order, by stripping the fixed
	 * prefix from each matching message.
	 */
	private static List<String> invitesAnswered() {
		return logs("DthError").stream().filter(message -> message.startsWith("Invite answered by "))
				.map(message -> message.substring("Invite answered by ".length())).collect(Collectors.toList());
	}

	@Test
	public void inviteOpensTheSessionThenShowsTheRequestsDialog() {
		launch(null);
		// resetServices leaves the user logged out, so the invite must open the session itself
		// before the dialog shows. The dialog keeps the data the requests would carry, here an
		// incomingInvite action.
		TFReward.inviteFriends("Help!", "Send me a heart", "code", new String[0]);
		assertTrue(Session.getActiveSession().isOpened());
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Help!", shadowOf(dialog).getTitle().toString());
		assertEquals("Send me a heart", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("{\"action\":\"incomingInvite\"}", dialog.getData());
	}

	@Test
	public void everyPendingRequestIsAnsweredReportedAndDeleted() throws Exception {
		DthActivity activity = launch(null);
		Session.openActiveSession(activity, true, (session, state, exception) -> {
		});
		// A and B invite, C replies to an earlier invite and D holds data that is not JSON.
		// Expected: one reply each to A then B, reports for C, A, B in that order, and every
		// request, D included, deleted.
		Request.receive("A", "{\"action\":\"incomingInvite\"}", "Help!");
		Request.receive("B", "{\"action\":\"incomingInvite\"}", "Help!");
		Request.receive("C", "{\"action\":\"inviteReply\"}", "I am here to help!!");
		Request.receive("D", "not json", "?");
		DthFacebook.handlePendingRequest();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, Request.sentRequests.size());
		for (int i = 0; i < 2; i++) {
			JSONObject reply = Request.sentRequests.get(i);
			assertEquals(i == 0 ? "A" : "B", reply.getString("to"));
			assertEquals("inviteReply", new JSONObject(reply.getString("data")).getString("action"));
		}
		assertEquals(Arrays.asList("C", "A", "B"), invitesAnswered());
		assertTrue(Request.receivedRequests.isEmpty());

		// The reply fails when the session closes before it is sent: nothing is reported.
		Request.receive("E", "{\"action\":\"incomingInvite\"}", "Help!");
		DthFacebook.handlePendingRequest();
		// Only the first queued Graph task runs before the close, so the later reply reaches a
		// closed session; Request answers null then, and neither count grows.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Session.getActiveSession().close();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, Request.sentRequests.size());
		assertEquals(3, invitesAnswered().size());
	}

	@Test
	public void requestLinkAtLaunchLetsPendingRequestsLogIn() throws Exception {
		// Logged out after resetServices, the session can open here only through an open with
		// login allowed, which the request link at launch is expected to permit.
		launch(REQUEST_LINK);
		Request.receive("C", "{\"action\":\"inviteReply\"}", "I am here to help!!");
		DthFacebook.handlePendingRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(Arrays.asList("C"), invitesAnswered());
		assertTrue(Request.receivedRequests.isEmpty());
	}

	@Test
	public void onlyARequestLinkLetsANewIntentLogIn() throws Exception {
		DthActivity activity = launch(PLAIN_LINK);
		Request.receive("C", "{\"action\":\"inviteReply\"}", "I am here to help!!");
		DthFacebook.handlePendingRequest();
		shadowOf(Looper.getMainLooper()).idle();
		// With a plain link the request stays pending and the session stays closed; only the later
		// request link opens it and handles C.
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(1, Request.receivedRequests.size());

		activity.onNewIntent(REQUEST_LINK);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(Arrays.asList("C"), invitesAnswered());
		assertTrue(Request.receivedRequests.isEmpty());
	}
}
