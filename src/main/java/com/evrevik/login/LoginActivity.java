/*
 * Validates the email and password fields, then logs in on a background task while a progress view
 * is shown. A returned user is stored as the login session through UserManager before the activity
 * ends with RESULT_OK, so the caller finds the session when it resumes. A null user leaves the
 * screen open with a toast. The forgot-password button opens ForgotPasswordActivity without
 * waiting for a result.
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Logs in with an email and a password; ends with RESULT_OK once the user is logged in. Also opens
 * the forgot-password screen.
 */
public class LoginActivity extends Activity {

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
        setContentView(R.layout.activity_login);

        mEmailView = (EditText) findViewById(R.id.login_email);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        mProgressView = findViewById(R.id.login_progress);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.login_forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    private void attemptLogin() {
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        EditText errorView = null;
        // 0 is never passed to getString, because error is read only when errorView was set along
        // with it.
        int error = 0;
        // Checks run in order and stop at the first failure, so only one field is flagged: with
        // both email and password empty, only the email shows an error.
        if (TextUtils.isEmpty(email)) {
            errorView = mEmailView;
            error = R.string.error_field_required;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorView = mEmailView;
            error = R.string.error_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            errorView = mPasswordView;
            error = R.string.error_field_required;
        }

        if (errorView != null) {
            errorView.setError(getString(error));
            // Focus moves to the field in error so the user can correct it at once.
            errorView.requestFocus();
            return;
        }

        // Shown here and hidden again in onPostExecute on both success and failure.
        mProgressView.setVisibility(View.VISIBLE);
        new LoginTask().execute(email, password);
    }

    private class LoginTask extends AsyncTask<String, Void, User> {
        private EvrevikAPI.Exception mException;

        @Override
        protected User doInBackground(String... fields) {
            try {
                // fields[0] is the email and fields[1] the password, matching the order of the
                // execute call in attemptLogin.
                return UsersController.manualLogin(fields[0], fields[1]);
            } catch (EvrevikAPI.Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            mProgressView.setVisibility(View.GONE);
            if (user != null) {
                UserManager.getInstance().createUserLoginSession(user);
                setResult(RESULT_OK);
                finish();
            } else {
                // A null user without an exception is reported as an incorrect password.
                Toast.makeText(LoginActivity.this, mException != null ? mException.getMessage() : getString(R.string.error_incorrect_password), Toast.LENGTH_LONG).show();
            }
        }
    }
}
