// Stand-in for Twitter Kit (not served by any registry): the signed-in session, if any. The app
// never signs in to the posting service, so there is none; the composer stand-in needs none.
package com.twitter.sdk.android.core;

public class SessionManager<T extends TwitterSession> {

    public T getActiveSession() {
        return null;
    }
}
