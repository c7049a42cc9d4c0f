/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not rebuilt). There is no login
 * screen: a session opens at once when login is allowed, or when a user logged in earlier in this
 * process, whose token outlives close().
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession = null;
    private static boolean loggedIn = false;
    private SessionState state = null;

    public static Session getActiveSession() {
        return activeSession;
    }

    /** Makes a new active session, and opens it when login is allowed or a user logged in earlier. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        activeSession = session;
        if (allowLoginUI || loggedIn) {
            loggedIn = true;
            session.state = SessionState.OPENED;
            callback.call(session, SessionState.OPENED, null);
        }
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public void close() {
        state = SessionState.CLOSED;
    }

    /** Closes the session and forgets the login, so the next open needs login allowed again. */
    public void closeAndClearTokenInformation() {
        close();
        loggedIn = false;
    }

    /** There is no login screen whose result could be finished here. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
