/*
 * Drawer entry that wraps one api Sport model and shows that model's own name.
 */
package com.evrevik.menu.types;

import android.content.Context;

import com.evrevik.menu.NavigationDrawerType;

public class Sport extends NavigationDrawerType {

    /**
     * Model supplied at construction; getSportView and getName both read it.
     */
    private com.evrevik.api.models.Sport mSport;

    public Sport(com.evrevik.api.models.Sport sport) {
        mSport = sport;
    }

    public com.evrevik.api.models.Sport getSport() {
        return mSport;
    }

    @Override
    public String getName(Context context) {
        return mSport.getName();
    }
}
