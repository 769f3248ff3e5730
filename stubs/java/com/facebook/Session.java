// Stand-in for the Facebook SDK's Session: the sign-in service is not rebuilt. A session opens for
// the profile that the one who runs the app hands in, as JSON in the system property
// "evrevik.facebook.profile" (e.g. {"id":"1001","name":"Ann Lee"}), and fails when none is given.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    public static final String PROFILE_PROPERTY = "evrevik.facebook.profile";

    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private JSONObject mProfile;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Opens a new active session for the handed-in profile and reports the outcome to the
     * callback.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        Exception error = null;
        try {
            String profile = System.getProperty(PROFILE_PROPERTY);
            if (profile == null) {
                throw new Exception("No Facebook profile was handed in");
            }
            session.mProfile = new JSONObject(profile);
            session.mState = SessionState.OPENED;
        } catch (Exception e) {
            session.mState = SessionState.CLOSED_LOGIN_FAILED;
            error = e;
        }
        if (callback != null) {
            callback.call(session, session.mState, error);
        }
        return session;
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mProfile = null;
    }

    JSONObject getProfile() throws JSONException {
        if (mProfile == null) {
            throw new JSONException("The session is not open");
        }
        return new JSONObject(mProfile.toString());
    }
}
