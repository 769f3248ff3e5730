/*
 * Checks what UserManager.getUser returns in three states. It is the shared mockUser when nobody
 * is logged in, and the stored user after a login. It is null when the stored user value is not
 * valid JSON, while isUserLoggedIn still reports true. Each state is read after a fresh call to
 * init.
 */
package com.evrevik.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrevik.AppTestCase;
import com.evrevik.api.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UserManagerTest extends AppTestCase {

    @Test
    public void getUserIsTheMockUserLoggedOutTheStoredUserLoggedInAndNullWhenItDoesNotParse() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UserManager manager = UserManager.init(app);
        assertFalse(manager.isUserLoggedIn());
        assertSame(User.mockUser, manager.getUser());

        logIn("dee@mail.example", "secret4");
        User dee = UserManager.init(app).getUser();
        assertEquals(Integer.valueOf(4), dee.getId());
        assertEquals("dee", dee.getUsername());

        // Overwrites the stored user with text that cannot be parsed; commit writes it
        // synchronously, so the init below already sees it.
        app.getSharedPreferences("EvrevikUserManager", Context.MODE_PRIVATE).edit()
                .putString(UserManager.KEY_USER, "{not a user").commit();
        manager = UserManager.init(app);
        assertTrue(manager.isUserLoggedIn());
        assertNull(manager.getUser());
    }
}
