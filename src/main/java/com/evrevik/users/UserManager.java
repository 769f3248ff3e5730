/*
 * Keeps the signed-in user in a private SharedPreferences file as a login flag plus the user
 * serialized to JSON, and rebuilds the SoundsPackManager whenever the current user changes. init
 * must run before getInstance returns anything but null, and each init call replaces the instance.
 * createUserLoginSession stores the flag and user, getUser reads them back, and logoutUser clears
 * the file and closes the Facebook session.
 */
package com.evrevik.users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.Session;
import com.evrevik.api.models.User;
import com.evrevik.login.SignUpActivity;
import com.evrevik.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	/**
	 * Set only by init, so it stays null until init is called.
	 */
	private static UserManager mInstance;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	SoundsPackManager mSoundsPackManager = null;

	Context mContext;
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	private static final String PREFER_NAME = "EvrevikUserManager";
	private static final String IS_USER_LOGIN = "IsUserLoggedIn";
	public static final String KEY_USER = "name";

	private UserManager(Context context) {
		mContext = context;
		pref = this.mContext.getSharedPreferences(PREFER_NAME,
				PRIVATE_MODE);
		editor = pref.edit();

		// Runs after pref is assigned because getUser reads it; on a logged-out start the sound
		// manager receives User.mockUser.
		mSoundsPackManager = new SoundsPackManager(mContext, getUser());
	}

	public static UserManager getInstance() {
		return mInstance;
	}

	public static UserManager init(Context context) {
		mInstance = new UserManager(context);
		return mInstance;
	}

	public SoundsPackManager getSoundsPackManager() {
		return mSoundsPackManager;
	}

	public void createUserLoginSession(User user) {

		editor.putBoolean(IS_USER_LOGIN, true);

		mSoundsPackManager = new SoundsPackManager(mContext, user);

		try {
			// If save throws, commit is skipped and the pending login flag stays unwritten in the
			// shared editor until a later commit.
			editor.putString(KEY_USER, user.save().toString());

			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false after starting SignUpActivity with REQUEST_CODE_SIGNUP; the calling activity
	 * receives the outcome in onActivityResult.
	 */
	public boolean checkLogin(Activity activity) {
		// Check login status
		if (!this.isUserLoggedIn()) {
			Intent i = new Intent(activity, SignUpActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivityForResult(i, Constants.REQUEST_CODE_SIGNUP);

			return false;
		}
		return true;
	}

	public User getUser() {
		String storeUser = pref.getString(KEY_USER, null);

		User user = null;

		// Logged out yields User.mockUser, while logged in with missing or unparsable JSON yields
		// null.
		if (!isUserLoggedIn()) {
			user = User.mockUser;
		} else {
			if (storeUser != null) {
				try {
					user = new User(new JSONObject(storeUser));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return user;
	}

	public void logoutUser() {

		// Clearing removes every key in this file, the login flag included, so isUserLoggedIn
		// returns false afterwards.
		editor.clear();
		editor.commit();

		mSoundsPackManager = new SoundsPackManager(mContext, null);

		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			// With no active session, one is created and made active so its cached token
			// information can still be cleared.
			session = new Session(mContext);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}

	}

	/**
	 * Quick check for login
	 * */
	// Get Login State
	public boolean isUserLoggedIn() {
		return pref.getBoolean(IS_USER_LOGIN, false);
	}

}
