/* Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the session states that the app reads. */
package com.facebook;

public enum SessionState {
    OPENED, CLOSED
}
