/*
 * Handles account actions against the backend: password reset, email login and signup, and
 * Facebook login. The email calls block on EvrevikAPI.execute and return a User or null. Facebook
 * login is asynchronous: it asks the Facebook SDK for the current profile, then a worker thread
 * posts that profile to the backend and reports the outcome through UserLoginCallback. Parse
 * failures are logged on every path, and the Facebook path also hands them to the callback as an
 * EvrevikAPI.Exception.
 */
package com.evrevik.api.controllers;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersController {

    public static String path = "/users";

    private static final String TAG = "UserController";

    /**
     * Receives either the logged-in user with a null exception, or a null user with the error. It
     * runs on the worker thread, not the caller's thread.
     */
    public interface UserLoginCallback {
        void onUserLogin(User user, EvrevikAPI.Exception ex);
    }

    /**
     * Unlike the login calls, the reply is parsed as the user object itself rather than read from
     * a "user" key.
     */
    public static User resetPassword(String email) throws EvrevikAPI.Exception {

        User user = null;

        try{

            JSONObject params = new JSONObject();
            params.put("email", email);

            JSONObject jsonUser = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.POST,
                    UsersController.path + "/forgotPassword", params));

            user = new User(jsonUser);

        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        return user;
    }

    /**
     * Reads the user from the reply's "user" key. A reply without that key is logged and gives
     * null.
     */
    public static User manualLogin(String email, String password) throws EvrevikAPI.Exception {

        User user = null;

        try{

            JSONObject params = new JSONObject();
            params.put("email", email);
            params.put("password", password);

            JSONObject jsonUser = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.POST,
                    UsersController.path + "/loginManual", params));

            user = new User(jsonUser.getJSONObject("user"));

        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        return user;
    }
    /**
     * Uses the same reply shape as manualLogin, with a username added to the body.
     */
    public static User manualSignup(String username, String email, String password) throws EvrevikAPI.Exception {

        User user = null;

        try{
            JSONObject params = new JSONObject();
            params.put("username", username);
            params.put("email", email);
            params.put("password", password);

            JSONObject jsonUser = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.POST,
                    UsersController.path + "/signupManual", params));

            user = new User(jsonUser.getJSONObject("user"));

        } catch (JSONException e) {
            Log.e("Users", e.getMessage(), e);
        }

        return user;
    }

    /**
     * Does nothing unless the session is open. Nothing reaches the callback if the profile request
     * returns no user, so the callback may never fire.
     */
    public static void facebookLogin(final UserLoginCallback callback, Session session, SessionState state) throws EvrevikAPI.Exception {

        if (state.isOpened()) {
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        // The login post runs off the thread that delivered the profile, since
                        // EvrevikAPI.execute is a blocking network call.
                        new Thread(new receiveFacebookLogin(user, callback)).start();
                    }
                }
            });

            request.executeAsync();

        }
    }

    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
    }

    private static class receiveFacebookLogin implements Runnable {


        GraphUser user;
        UserLoginCallback callback = null;

        receiveFacebookLogin(GraphUser user, UserLoginCallback callback) {
            this.user = user;
            this.callback = callback;
        }
        @Override
        public void run() {
            try{
                // The body is the Facebook profile's JSON with facebook_id set to the profile id.
                JSONObject params = user.getInnerJSONObject();
                params.put("facebook_id", user.getId());

                JSONObject jsonUser = new JSONObject(EvrevikAPI.execute(EvrevikAPI.HttpMethod.POST,
                        UsersController.path + "/loginFacebook", params));

                User retUser = new User(jsonUser.getJSONObject("user"));

                // A null callback is allowed; the login still runs and its result is dropped.
                if(callback != null) {

                    callback.onUserLogin(retUser, null);
                }

            } catch (JSONException e) {
                Log.e("Users", e.getMessage(), e);
                if(callback != null) {
                    callback.onUserLogin(null, new EvrevikAPI.Exception(e.getMessage()));
                }
            } catch (EvrevikAPI.Exception e) {
                if(callback != null) {
                    callback.onUserLogin(null, e);
                }
            }


        }
    }
}
