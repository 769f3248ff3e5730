/*
 * Drawer divider entry with no label. The adapter never reads its name.
 */
package com.evrevik.menu.types;

import android.content.Context;

import com.evrevik.menu.NavigationDrawerType;

public class Spacer extends NavigationDrawerType {

    @Override
    public String getName(Context context) {
        return null;
    }
}
