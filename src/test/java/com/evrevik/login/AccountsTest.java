/*
 * Drives the account screens the way a new user would, by typing into fields, tapping buttons and
 * reading field errors, toasts and results. Helpers find the last drawer row, which reads "Log in"
 * or "Log out", and tap it. Other helpers wait for a toast or for a screen to close with
 * RESULT_OK. After each flow, keptUser calls UserManager.init again to check that the session was
 * stored. Facebook flows pass the profile in through the Session.PROFILE_PROPERTY system property,
 * and each test clears it in a finally block so the next test starts without a profile.
 */
package com.evrevik.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevik.AppTestCase;
import com.evrevik.MainActivity;
import com.evrevik.R;
import com.evrevik.api.controllers.EventsController;
import com.evrevik.api.models.User;
import com.evrevik.broadcast.BroadcastActivity;
import com.evrevik.kiks.SportsActivity;
import com.evrevik.users.UserManager;
import com.evrevik.util.Constants;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Sign-up, log-in, forgotten password, Facebook and log-out, each tried as a new user would. */
@Config(qualifiers = "h720dp")
public class AccountsTest extends AppTestCase {
    /**
     * The application every UserManager.init call in this class is built from.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Waits for the drawer and the sports screen it opens, then reads the Log row on screen. */
    private static TextView logRow(MainActivity main) {
        // The adapter must be set before the drawer's rows can be counted.
        waitUntil("the drawer", () -> main.getNavigationDrawerFragment().getListAdapter() != null);
        startNext(SportsActivity.class);
        return shownLogRow(main);
    }

    private static TextView shownLogRow(MainActivity main) {
        // Idles the main looper so pending drawer updates run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.getNavigationDrawerFragment().getListView();
        int row = list.getCount() - 1;
        // getChildAt counts only laid-out children from the first visible row. With 9 rows and row
        // 2 first visible, the Log row at position 8 is child 6.
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.sounds_pack_name);
    }

    private static void tapLogRow(MainActivity main) {
        ListView list = main.getNavigationDrawerFragment().getListView();
        int row = list.getCount() - 1;
        // The Log row is the last one, so the same visible-offset sum finds its view to hand to
        // the click.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Returns null when the field shows no error, so a test can tell no error apart from an
        // empty one.
        return error == null ? null : error.toString();
    }

    /** Taps the view and waits for the toast it leads to. */
    private static String toastAfterTap(Activity activity, int id) {
        // Counts the toasts before tapping, so an older toast is never taken as the answer to this
        // tap.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitUntil("a message", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertClosedWithOk(Activity activity) {
        waitUntil("the screen to close", activity::isFinishing);
        // Checks the result code only after the activity is finishing, because the result is set
        // when it closes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The session survives a restart of the app. */
    private User keptUser() {
        // A second init has to find the stored session by itself.
        UserManager again = UserManager.init(mApp);
        assertTrue(again.isUserLoggedIn());
        return again.getUser();
    }

    private SignUpActivity signUpScreen() {
        // UserManager is set up before the screen is built, so the screen is created with a user
        // manager in place.
        UserManager.init(mApp);
        return Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    @Test
    public void drawerSignUpKeepsTheSessionAndRowReadsLogOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView row = logRow(main);
        // With no stored session, the row offers to log in.
        assertEquals("Log in", row.getText().toString());
        tapLogRow(main);
        SignUpActivity signUp = startNext(SignUpActivity.class);

        // With every field empty, only the username error is checked, so the username is validated
        // first.
        signUp.findViewById(R.id.signup_button).performClick();
        assertEquals("This field is required", error(signUp, R.id.signup_username));
        type(signUp, R.id.signup_username, "Zoë");
        type(signUp, R.id.signup_email, "eve@mail");
        type(signUp, R.id.signup_password, "secret5");
        signUp.findViewById(R.id.signup_button).performClick();
        // A bad email format is caught on the field before any account lookup.
        assertEquals("This email address is invalid", error(signUp, R.id.signup_email));
        type(signUp, R.id.signup_email, "ann@mail.example");
        // An email that is taken gets a toast and leaves the screen open.
        assertEquals("This email is already registered", toastAfterTap(signUp, R.id.signup_button));
        assertFalse(signUp.isFinishing());

        type(signUp, R.id.signup_email, "eve@mail.example");
        signUp.findViewById(R.id.signup_button).performClick();
        assertClosedWithOk(signUp);
        User user = keptUser();
        assertEquals("Zoë", user.getUsername());
        // The new account gets id 5.
        assertEquals(Integer.valueOf(5), user.getId());

        // Pausing and resuming is what makes the drawer row show its new text.
        controller.pause().resume();
        assertEquals("Log out", shownLogRow(main).getText().toString());
    }

    @Test
    public void logInFromSignUpClosesBoth() {
        SignUpActivity signUp = signUpScreen();
        signUp.findViewById(R.id.signup_login_button).performClick();
        // peek leaves the intent queued, unlike get. The request code is kept so the result can be
        // passed back.
        IntentForResult asked = shadowOf(signUp).peekNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_CODE_LOGIN, asked.requestCode);
        LoginActivity login = startNext(LoginActivity.class);

        type(login, R.id.login_email, "bob@mail.example");
        type(login, R.id.login_password, "secret1");
        // A wrong password shows a toast and keeps the login screen open.
        assertEquals("Wrong email or password", toastAfterTap(login, R.id.login_button));
        assertFalse(login.isFinishing());

        type(login, R.id.login_password, "secret2");
        login.findViewById(R.id.login_button).performClick();
        assertClosedWithOk(login);
        // The login result is handed to the sign-up screen by hand with receiveResult, since
        // Robolectric does not deliver it. That result is what closes sign-up.
        shadowOf(signUp).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        assertClosedWithOk(signUp);
        assertEquals("bob", keptUser().getUsername());
    }

    @Test
    public void forgotPasswordConfirmsForAKnownEmail() {
        UserManager.init(mApp);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_password_button).performClick();
        ForgotPasswordActivity forgot = startNext(ForgotPasswordActivity.class);

        type(forgot, R.id.forgot_password_email, "zed@mail.example");
        // An unknown email gets a toast and the screen stays open.
        assertEquals("No account with this email", toastAfterTap(forgot, R.id.forgot_password_send_button));
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.forgot_password_email, "cid@mail.example");
        assertEquals("A new password has been sent to your email.", toastAfterTap(forgot, R.id.forgot_password_send_button));
        // A known email confirms and closes the screen straight away, without a result code check.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void facebookSignInMakesTheAccountAndRefusesWithoutProfile() {
        SignUpActivity signUp = signUpScreen();
        // With no profile property set, the tap is refused and nobody is logged in.
        assertEquals("No Facebook profile was handed in", toastAfterTap(signUp, R.id.signup_facebook_button));
        assertFalse(signUp.isFinishing());
        assertFalse(UserManager.getInstance().isUserLoggedIn());

        // The profile JSON is read from a system property, which the finally block clears so later
        // tests see no profile.
        System.setProperty(Session.PROFILE_PROPERTY, "{\"id\":\"1001\",\"name\":\"Ann Lee\"}");
        try {
            signUp.findViewById(R.id.signup_facebook_button).performClick();
            assertClosedWithOk(signUp);
        } finally {
            System.clearProperty(Session.PROFILE_PROPERTY);
        }
        User user = keptUser();
        assertEquals("Ann Lee", user.getUsername());
        // Facebook sign-in makes a new account, which also gets id 5.
        assertEquals(Integer.valueOf(5), user.getId());
    }

    @Test
    public void drawerLogOutClearsTheSessionAndRowReadsLogIn() throws Exception {
        logIn("cid@mail.example", "secret3");
        System.setProperty(Session.PROFILE_PROPERTY, "{\"id\":\"1003\",\"name\":\"Cid\"}");
        Session facebook;
        try {
            // Opens a session while the property is set, so the test can check below that logging
            // out closes it.
            facebook = Session.openActiveSession(null, false, null);
        } finally {
            System.clearProperty(Session.PROFILE_PROPERTY);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView row = logRow(main);
        assertEquals("Log out", row.getText().toString());

        tapLogRow(main);
        assertEquals("Log in", shownLogRow(main).getText().toString());
        // Logging out starts no screen; the row just flips to "Log in".
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(facebook.isClosed());
        UserManager again = UserManager.init(mApp);
        assertFalse(again.isUserLoggedIn());
        // After logout, a fresh init returns the shared mockUser instance, not null.
        assertSame(User.mockUser, again.getUser());
    }

    @Test
    public void broadcastAsksForAnAccountOnlyWhenLoggedOut() throws Exception {
        UserManager.init(mApp);
        Intent intent = new Intent(mApp, BroadcastActivity.class).putExtra(BroadcastActivity.ARG_EVENT, EventsController.get(1));
        BroadcastActivity broadcast = Robolectric.buildActivity(BroadcastActivity.class, intent).setup().get();
        // Two taps on the record button are needed before anything is asked of the user.
        broadcast.findViewById(R.id.broadcast_record_button).performClick();
        broadcast.findViewById(R.id.broadcast_record_button).performClick();
        // get removes the queued intent, so the check after login sees only what was started after
        // that point.
        IntentForResult asked = shadowOf(broadcast).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(Constants.REQUEST_CODE_SIGNUP, asked.requestCode);

        logIn("ann@mail.example", "secret1");
        broadcast.findViewById(R.id.broadcast_record_button).performClick();
        broadcast.findViewById(R.id.broadcast_record_button).performClick();
        // Once logged in, the same two taps start no screen.
        assertNull(shadowOf(broadcast).getNextStartedActivityForResult());
    }
}
