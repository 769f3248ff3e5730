/*
 * Collects an email, checks that it is non-empty and well-formed, and sends the reset request on a
 * background task. On success it confirms with a toast and finishes; on an API error it shows the
 * message and stays open for another try. Fonts come from wrapping the base context with
 * Calligraphy.
 */
package com.evrevik.login;

import android.app.Activity;
import android.content.Context;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Asks the server to reset the password of an email, confirms, and closes.
 */
public class ForgotPasswordActivity extends Activity {

    private EditText mEmailView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping must happen in attachBaseContext so that views inflated by setContentView
        // already get the Calligraphy fonts.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mEmailView = (EditText) findViewById(R.id.forgot_password_email);
        findViewById(R.id.forgot_password_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailView.getText().toString();
                // Emptiness is tested first so that a blank field gets the "required" message
                // rather than "invalid".
                if (TextUtils.isEmpty(email)) {
                    mEmailView.setError(getString(R.string.forgot_password_error_field_required));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    mEmailView.setError(getString(R.string.forgot_password_error_invalid_email));
                } else {
                    // A new task is created on each click because an AsyncTask instance can run
                    // only once.
                    new ResetPasswordTask().execute(email);
                }
            }
        });
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, User> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible to the main thread.
         */
        private EvrevikAPI.Exception mException;

        @Override
        protected User doInBackground(String... emails) {
            try {
                // onPostExecute ignores the returned User; only whether an exception was caught
                // decides between the error toast and finishing.
                return UsersController.resetPassword(emails[0]);
            } catch (EvrevikAPI.Exception e) {
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(User user) {
            if (mException != null) {
                Toast.makeText(ForgotPasswordActivity.this, mException.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForgotPasswordActivity.this, "A new password has been sent to your email.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
