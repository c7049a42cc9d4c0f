/*
 * Handles Facebook app requests used as game invites through the Facebook SDK session API.
 * inviteFriends sends a request whose data carries the action incomingInvite. handlePendingRequest
 * later reads the user's open requests, answers every incomingInvite sender with one inviteReply
 * request, reports each inviteReply sender to DthActivity.onResponseInvite, and deletes each
 * request it reads. Both methods first open the active session when needed and call themselves
 * again once it is opened. onCreate must run first, since it stores the activity used for
 * UI-thread work, and both onCreate and onNewIntent record whether the launch URI carried request
 * ids.
 */
package com.fenterio.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.fenterio.DthActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthFacebook{
    private static String accessToken = null;
    private static boolean requesting = false;
    /**
     * Set by onCreate and cleared by onDestroy; the session-opening and dialog code posts to its
     * UI thread.
     */
    static Activity activity = null;
    /**
     * True when the last launch or new intent URI carried a request_ids parameter.
     * handlePendingRequest passes it as the allowLoginUI flag, so a login screen can appear only
     * for launches from Facebook.
     */
    static boolean openedFromFacebook = false;
 
    public static void handlePendingRequest(){
    	Log.v("DthError", "Handling incoming request.");
    	// Without an open session, the session is opened on the UI thread. Once its state reaches
    	// OPENED, this method runs again and takes the request path below; other states end here.
    	if(Session.getActiveSession()==null||!Session.getActiveSession().isOpened()){
    		activity.runOnUiThread(new Runnable(){
    			public void run(){
    				Session.openActiveSession(activity, openedFromFacebook, new Session.StatusCallback() {
    					@Override
    					public void call(Session session, SessionState state,
    							Exception exception) {
    						switch(state){
    						case OPENED:
    							handlePendingRequest();
    							break;
    						}
    					}
    				});
    			}
    		});
    		return;
    	}

        // Retrieve the app requests this user has not yet answered.
    	Log.v("DthError", "Get request ids");
        Request requestIdsRequest = new Request(
            Session.getActiveSession(), 
            "me/apprequests",
            null, 
            HttpMethod.GET);
        requestIdsRequest.setCallback(new Request.Callback(){
            @Override
            public void onCompleted(Response response) {
                try {
                    // A response without a graph object or a data array throws and is caught
                    // below, so a failed fetch does nothing.
                    JSONArray requests = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                    StringBuilder toIds = new StringBuilder();
                    for (int i = 0; i < requests.length(); i++) {
                        JSONObject request = requests.getJSONObject(i);
                        // The id is the sender's, taken from the request's from field, so replies
                        // go back to whoever sent the invite.
                        String toId = request.getJSONObject("from").getString("id");
                        String requestId = request.getString("id");
            			try{
            			// Each request's data is parsed on its own, so a request without usable
            			// data is skipped but still deleted below.
            			JSONObject data = new JSONObject(request.getString("data"));
            			if(data.getString("action").equals("incomingInvite")){
            				// Builds a comma-separated list; for example, incomingInvite requests
            				// from senders A and B give "A,B".
            				if(toIds.length()>0)
            					toIds.append(",");
                            toIds.append(toId);
            			}else if (data.getString("action").equals("inviteReply")){
            				DthActivity.onResponseInvite(toId);
            			}
            			}catch(NullPointerException e){
            				e.printStackTrace();
            			}catch(JSONException e){
							e.printStackTrace();
						}
                        // delete this request from facebook to prevent from being notified again.
                        Request deleteRequest = Request.newDeleteObjectRequest(Session.getActiveSession(), requestId, null);
                        deleteRequest.executeAsync();
                    }
                    // One POST answers all collected senders at once with the action inviteReply.
                    // Their own handlePendingRequest then matches that action and reports the
                    // reply.
                    if(toIds.length()>0){
                    	Bundle params = new Bundle();
                        params.putString("message", "I am here to help!!");
                        params.putString("data", "{\"action\":\"inviteReply\"}");
                        params.putString("to", toIds.toString());
                        Request replyRequest = new Request(
                                Session.getActiveSession(), 
                                 "me/apprequests",
                                 null, 
                                 HttpMethod.POST);
                        replyRequest.setParameters(params);
                        replyRequest.setCallback(new Request.Callback(){
                        	@Override
                            public void onCompleted(Response response) {
                                try {
                                    // Each recipient listed in the reply response is reported to
                                    // onResponseInvite.
                                    JSONArray repliedIds = response.getGraphObject().getInnerJSONObject().getJSONArray("to");
                                    for (int i = 0; i < repliedIds.length(); i++) {
                                        final String toId = repliedIds.getString(i);
                                        DthActivity.onResponseInvite(toId);
                                    }
                                } catch (JSONException e) {
                       				e.printStackTrace();
                                } catch (NullPointerException e) {
                                    // A failed reply has no graph object.
                                    e.printStackTrace();
                                }
                            }
                        });
                        replyRequest.executeAsync();
                    }
                }catch(JSONException e){
                	e.printStackTrace();
                }catch(NullPointerException e){
        			e.printStackTrace();
        		}
            }
        });
        requestIdsRequest.executeAsync();
    }

    public static void onCreate(Activity act) {
        activity = act;
        try {
        	// getData() is null when the activity was launched without a URI. The resulting
        	// exception is caught, and openedFromFacebook keeps its previous value.
        	String requestIds = activity.getIntent().getData().getQueryParameter("request_ids");
        	openedFromFacebook = requestIds != null;
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public static void onNewIntent(Intent intent) {
        try {
        	// Unlike onCreate, a URI with request ids starts request handling right away.
        	String requestIds = intent.getData().getQueryParameter("request_ids");
        	openedFromFacebook = requestIds != null;
        	if(openedFromFacebook)
        		handlePendingRequest();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public static void loginFacebook(){
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        // Hands the activity result to the active session so that a login started by
        // openActiveSession can complete.
        Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onDestroy() {
        // Closes the session only if one exists, then drops the activity, so any later call that
        // posts to activity needs a new onCreate first.
        if(Session.getActiveSession()!=null)
            Session.getActiveSession().close();
        activity = null;
        requesting = false;
    }

    public static boolean isRequesting(){
    	return requesting;
    }

    public static boolean isLogin(){
        return false;
    }

    public static String getId(){
        return null;
    }

    public static String getAccessToken(){
        return accessToken;
    }

    public static String getName(){
        return null;
    }

    public static void logout(){
    }

    /**
     * Login UI is always allowed here, unlike in handlePendingRequest. After the session opens
     * without an exception, the call repeats with the same arguments and shows the dialog.
     */
    public static void inviteFriends(final String title, final String message, final String inviteCode){
    	Log.v("DthError", "invite friend.");
        if(Session.getActiveSession()==null||!Session.getActiveSession().isOpened()){
        	activity.runOnUiThread(new Runnable(){
	        	@Override
				public void run() {
        			Log.v("DthError", "open facebook session.");
        			Session.openActiveSession(activity, true, new Session.StatusCallback() {
				        @Override
				        public void call(Session session, SessionState state, Exception exception) {
				            if (exception == null) {
				                switch(state){
				                case OPENED:
				                	inviteFriends(title, message, inviteCode);
				                	break;
				                }
				            }
				        }
				    });
	        	}
        	});
        }else{
        	activity.runOnUiThread(new Runnable(){
        		@Override
				public void run() {
		        	WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(activity, 
		        			Session.getActiveSession())
		        			.setTitle(title).setMessage(message).setData("{\"action\":\"incomingInvite\"}");
		
		        	WebDialog dialog = builder.build();
		        	dialog.setOwnerActivity(activity);
					dialog.show();
				}
        	});
        }
    }
}
