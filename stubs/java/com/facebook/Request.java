// Stand-in for the Facebook SDK's Request (the sign-in service is not rebuilt): the "me" request
// answers with the profile of the open session, on the main thread, as the SDK does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                try {
                    final JSONObject profile = mSession.getProfile();
                    user = new GraphUser() {
                        @Override
                        public String getId() {
                            return profile.optString("id", null);
                        }

                        @Override
                        public JSONObject getInnerJSONObject() {
                            return profile;
                        }
                    };
                } catch (JSONException e) {
                    // No open session: the callback gets no user, as the SDK's would.
                }
                if (mCallback != null) {
                    mCallback.onCompleted(user, new Response());
                }
            }
        });
    }
}
