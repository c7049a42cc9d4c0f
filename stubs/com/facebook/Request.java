/*
 * Stand-in for the Facebook SDK's Request and the Graph service behind it (a sign-in service, not
 * rebuilt). The Graph keeps in memory the app requests sent to this user, which a test or try
 * fills, and the ones this user sent. Answers come later on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    /** App requests sent to this user: {"id", "from":{"id"}, "data", "message"}. */
    public static final List<JSONObject> receivedRequests = new ArrayList<JSONObject>();
    /** App requests this user sent: {"id", "to", "data", "message"}. */
    public static final List<JSONObject> sentRequests = new ArrayList<JSONObject>();
    private static int lastRequestId = 0;

    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
    }

    public static Request newDeleteObjectRequest(Session session, String id, Callback callback) {
        Request request = new Request(session, id, null, HttpMethod.DELETE);
        request.setCallback(callback);
        return request;
    }

    /** Adds an app request from fromId to this user and gives its id. */
    public static String receive(String fromId, String data, String message) throws JSONException {
        String id = String.valueOf(++lastRequestId);
        receivedRequests.add(new JSONObject().put("id", id).put("from", new JSONObject().put("id", fromId))
                .put("data", data).put("message", message));
        return id;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    JSONObject answer = answer();
                    response = new Response(answer == null ? null : new GraphObject(answer));
                } catch (JSONException e) {
                    response = new Response(null);
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() throws JSONException {
        if (session == null || !session.isOpened()) {
            return null;
        }
        if (graphPath.equals("me/apprequests") && httpMethod == HttpMethod.GET) {
            return new JSONObject().put("data", new JSONArray(receivedRequests));
        }
        if (graphPath.equals("me/apprequests") && httpMethod == HttpMethod.POST) {
            String id = String.valueOf(++lastRequestId);
            JSONArray to = new JSONArray();
            for (String toId : parameters.getString("to", "").split(",")) {
                sentRequests.add(new JSONObject().put("id", id + "_" + toId).put("to", toId)
                        .put("data", parameters.getString("data")).put("message", parameters.getString("message")));
                to.put(toId);
            }
            return new JSONObject().put("request", id).put("to", to);
        }
        if (httpMethod == HttpMethod.DELETE) {
            return new JSONObject().put("success", remove(receivedRequests) || remove(sentRequests));
        }
        return null;
    }

    private boolean remove(List<JSONObject> requests) throws JSONException {
        for (Iterator<JSONObject> it = requests.iterator(); it.hasNext();) {
            if (it.next().getString("id").equals(graphPath)) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
