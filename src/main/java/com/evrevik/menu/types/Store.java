/*
 * Drawer entry whose label is the fixed, localized store title from resources.
 */
package com.evrevik.menu.types;

import android.content.Context;

import com.evrevik.R;
import com.evrevik.menu.NavigationDrawerType;

public class Store extends NavigationDrawerType {

    @Override
    public String getName(Context context) {
        return context.getString(R.string.navigation_item_store_title);
    }
}
