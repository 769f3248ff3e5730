/*
 * Offers three ways to reach a logged-in user: a validated username, email and password sign-up on
 * a background task; a Facebook session whose opened state is passed to
 * UsersController.facebookLogin; and the log-in screen started for a result. Sign-up and Facebook
 * results both arrive at onUserLogin, which stores the session through UserManager and ends with
 * RESULT_OK. When LoginActivity returns RESULT_OK, this screen also ends with RESULT_OK, so its
 * caller sees the same result whichever path succeeded.
 */
package com.evrevik.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evrevik.R;
import com.evrevik.api.EvrevikAPI;
import com.evrevik.api.controllers.UsersController;
import com.evrevik.api.models.User;
import com.evrevik.users.UserManager;
import com.evrevik.util.Constants;
import com.facebook.Session;
import com.facebook.SessionState;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Creates an account with a username, an email and a password, or signs in with Facebook, or
 * opens the log-in screen. Ends with RESULT_OK once a user is logged in.
 */
public class SignUpActivity extends Activity implements UsersController.UserLoginCallback {

    private EditText mUsernameView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        mUsernameView = (EditText) findViewById(R.id.signup_username);
        mEmailView = (EditText) findViewById(R.id.signup_email);
        mPasswordView = (EditText) findViewById(R.id.signup_password);
        mProgressView = findViewById(R.id.signup_progress);

        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });
        findViewById(R.id.signup_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so that onActivityResult can pass a successful log-in on to
                // this screen's caller.
                startActivityForResult(new Intent(SignUpActivity.this, LoginActivity.class), Constants.REQUEST_CODE_LOGIN);
            }
        });
        findViewById(R.id.signup_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true lets the Facebook SDK show its login UI when no session is open;
                // mFacebookCallback is called on each later session state change.
                Session.openActiveSession(SignUpActivity.this, true, mFacebookCallback);
            }
        });
    }

    private Session.StatusCallback mFacebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Only an opened session leads to the server login. Any other state shows a toast when
            // it comes with an exception and is otherwise ignored.
            if (state.isOpened()) {
                mProgressView.setVisibility(View.VISIBLE);
                try {
                    // This activity is passed as the UserLoginCallback, so the result arrives in
                    // onUserLogin.
                    UsersController.facebookLogin(SignUpActivity.this, session, state);
                } catch (EvrevikAPI.Exception e) {
                    // A failure thrown directly goes through onUserLogin too, so the progress view
                    // is hidden and the message shown, just as for a failed sign-up.
                    onUserLogin(null, e);
                }
            } else if (exception != null) {
                Toast.makeText(SignUpActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Checks the fields in order and shows the first error on its field; signs up when all pass.
     */
    private void attemptSignUp() {
        String username = mUsernameView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        EditText errorView = null;
        int error = 0;
        // Order of checks: username empty, then shorter than 3 characters, then email empty or
        // malformed, then password empty or shorter than 4. For example, "ab" fails as an invalid
        // username while "abc" passes.
        if (TextUtils.isEmpty(username)) {
            errorView = mUsernameView;
            error = R.string.signup_error_field_required;
        } else if (username.length() < 3) {
            errorView = mUsernameView;
            error = R.string.signup_error_invalid_username;
        } else if (TextUtils.isEmpty(email)) {
            errorView = mEmailView;
            error = R.string.signup_error_field_required;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorView = mEmailView;
            error = R.string.signup_error_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            errorView = mPasswordView;
            error = R.string.signup_error_field_required;
        } else if (password.length() < 4) {
            // A 3-character password such as "abc" is rejected here, while "abcd" passes.
            errorView = mPasswordView;
            error = R.string.signup_error_invalid_password;
        }

        if (errorView != null) {
            errorView.setError(getString(error));
            errorView.requestFocus();
            return;
        }

        mProgressView.setVisibility(View.VISIBLE);
        new SignUpTask().execute(username, email, password);
    }

    /**
     * Called from a worker thread by the Facebook log in, and on the main thread by the sign-up
     * task.
     */
    @Override
    public void onUserLogin(final User user, final EvrevikAPI.Exception ex) {
        // runOnUiThread runs the Runnable at once when already on the main thread and posts it
        // otherwise, so both callers can safely update views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressView.setVisibility(View.GONE);
                if (user != null) {
                    UserManager.getInstance().createUserLoginSession(user);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A null user without an exception gets the generic sign-up error message.
                    Toast.makeText(SignUpActivity.this, ex != null ? ex.getMessage() : getString(R.string.signup_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled log-in or any other request code leaves this screen open so the user can
        // choose another way.
        if (requestCode == Constants.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private class SignUpTask extends AsyncTask<String, Void, User> {
        private EvrevikAPI.Exception mException;

        @Override
        protected User doInBackground(String... fields) {
            try {
                // fields[0], fields[1] and fields[2] are the username, email and password, in the
                // order attemptSignUp passes them to execute.
                return UsersController.manualSignup(fields[0], fields[1], fields[2]);
            } catch (EvrevikAPI.Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            // Already on the main thread here, and forwarding means a sign-up result is handled
            // exactly like a Facebook one.
            onUserLogin(user, mException);
        }
    }
}
