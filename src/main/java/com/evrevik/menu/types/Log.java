/*
 * Drawer entry whose label flips between the logout and login titles. The title is chosen from
 * UserManager's current state on every call, so a redraw shows the latest state.
 */
package com.evrevik.menu.types;

import android.content.Context;

import com.evrevik.R;
import com.evrevik.menu.NavigationDrawerType;
import com.evrevik.users.UserManager;

public class Log extends NavigationDrawerType {

    @Override
    public String getName(Context context) {
        return
                UserManager.getInstance().isUserLoggedIn()
                ? context.getString(R.string.navigation_item_logout_title)
                : context.getString(R.string.navigation_item_login_title);
    }
}
